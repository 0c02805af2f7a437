/*
 * Request holding only a member_national_id string.
 */
package ir.alvitia.android.model.api;

public class RemoveMemberAccessInput {
    public String member_national_id;
}
