/*
 * Page of SellerUsedItemObject entries returned with a has_continue flag and a next_start_id
 * string.
 */
package ir.alvitia.android.model.api;

import ir.alvitia.android.model.SellerUsedItemObject;

import java.util.ArrayList;

public class GetStoreUsedItemsOutput {
    public ArrayList<SellerUsedItemObject> used_items;
    public boolean has_continue;
    public String next_start_id;
}
