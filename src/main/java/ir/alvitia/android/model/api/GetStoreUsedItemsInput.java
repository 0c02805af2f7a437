/*
 * Request holding a store_code, a qr_token, a start_id and used_time, a boxed Long that can stay
 * null.
 */
package ir.alvitia.android.model.api;

public class GetStoreUsedItemsInput {
    public String store_code;
    public String qr_token;
    public String start_id;
    public Long used_time;
}
