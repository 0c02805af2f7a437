/*
 * Coupon-to-cart reply with an OK or Impossible status plus max_possible_count and
 * total_cart_count as ints.
 */
package ir.alvitia.android.model.api;

public class ActionCouponToCartOutput {
    public Status status;
    public int max_possible_count;
    public int total_cart_count;
    public enum Status{OK,Impossible}
}
