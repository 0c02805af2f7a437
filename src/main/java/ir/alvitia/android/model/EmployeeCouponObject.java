package ir.alvitia.android.model;

/**
 * A coupon as the seller sees it after a scan.
 */
public class EmployeeCouponObject {
    public String qr_token;
    public String name;
    public int count;
    public long price;
    /**
     * This is named img_url, not image_url as in the customer-side classes.
     */
    public String img_url;
}
