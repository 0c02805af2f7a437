/*
 * Request with a product_status typed as BoughtCouponObject.StatusEnum, together with a start_id.
 */
package ir.alvitia.android.model.api;

import ir.alvitia.android.model.BoughtCouponObject;

public class GetBoughtProductListInput {
    public BoughtCouponObject.StatusEnum product_status;
    public String start_id;
}
