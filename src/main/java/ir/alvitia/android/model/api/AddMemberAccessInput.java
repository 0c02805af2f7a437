/*
 * Request naming a member by national id and phone number, both held as plain strings.
 */
package ir.alvitia.android.model.api;

public class AddMemberAccessInput {
    public String member_national_id;
    public String member_phone;
}
