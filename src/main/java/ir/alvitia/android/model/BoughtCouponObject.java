package ir.alvitia.android.model;

/**
 * A bought coupon with its QR token; status tells whether it is used or expired.
 */
public class BoughtCouponObject {
    public String qr_token;
    public String name;
    public int count;
    public long price;
    public String image_url;
    public StatusEnum status;
    public long expire_time;
    /**
     * BoughtProductObject reuses this enum, so a change here changes product status too.
     */
    public enum StatusEnum{NotUsed,Used,Expired}
}
