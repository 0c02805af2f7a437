/*
 * Request holding a store_code and a start_id.
 */
package ir.alvitia.android.model.api;

public class GetStoreCashoutsInput {
    public String store_code;
    public String start_id;
}
