/*
 * Request filtering bought coupons by a BoughtCouponObject.StatusEnum value, together with a
 * start_id.
 */
package ir.alvitia.android.model.api;

import ir.alvitia.android.model.BoughtCouponObject;

public class GetBoughtCouponListInput {
    public BoughtCouponObject.StatusEnum coupon_status;
    public String start_id;
}
