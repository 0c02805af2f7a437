/*
 * Request pairing a coupon_info_id with an int count; the constructor sets both fields together.
 */
package ir.alvitia.android.model.api;

public class ActionCouponToCartInput {
    public String coupon_info_id;
    public int count;

    public ActionCouponToCartInput(String coupon_info_id, int count) {
        this.coupon_info_id = coupon_info_id;
        this.count = count;
    }
}
