/*
 * Request holding only a coupon_token string.
 */
package ir.alvitia.android.model.api;

public class ReverseBoughtCouponInput {
    public String coupon_token;
}
