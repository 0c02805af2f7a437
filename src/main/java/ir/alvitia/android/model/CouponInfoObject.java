package ir.alvitia.android.model;

/**
 * A coupon on sale; max_coupon_add_to_cart caps how many go in the cart.
 */
public class CouponInfoObject {
    public String coupon_info_id;
    public String name;
    public long price;
    /**
     * coupon_code is numeric and held as a long, not as text.
     */
    public long coupon_code;
    public String price_description;
    public String image_url;
    public int max_coupon_add_to_cart;
}
