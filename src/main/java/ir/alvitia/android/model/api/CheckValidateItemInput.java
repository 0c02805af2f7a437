/*
 * Request carrying a store_code and a qr_token for checking an item.
 */
package ir.alvitia.android.model.api;

public class CheckValidateItemInput {
    public String store_code;
    public String qr_token;
}
