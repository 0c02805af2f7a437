package ir.alvitia.android.model;

/**
 * A bought product; used_store_data is the store where it was used.
 */
public class BoughtProductObject {
    public String qr_token;
    public String product_id;
    public String name;
    public int count;
    public long price;
    public String image_url;
    /**
     * This is the coupon's enum, so products share the NotUsed, Used and Expired states.
     */
    public BoughtCouponObject.StatusEnum status;
    public long expire_time;
    public long create_time;
    public long used_time;
    public StoreInfoObject used_store_data;
}
