package ir.alvitia.android.model.api;

/**
 * Request to use a bought item in a store.
 */
public class UseItemInput {
    /**
     * qr_token is the token that bought coupons and products carry.
     */
    public String qr_token;
    public String store_code;
}
