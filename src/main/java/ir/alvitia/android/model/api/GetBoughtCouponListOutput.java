/*
 * Page of BoughtCouponObject entries returned with a has_continue flag and a next_start_id string.
 */
package ir.alvitia.android.model.api;

import ir.alvitia.android.model.BoughtCouponObject;

import java.util.ArrayList;

public class GetBoughtCouponListOutput {
    public ArrayList<BoughtCouponObject> coupons;
    public boolean has_continue;
    public String next_start_id;
}
