/*
 * Request holding only a start_id.
 */
package ir.alvitia.android.model.api;

public class GetVisitorStoresInput {
    public String start_id;
}
