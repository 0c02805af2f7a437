/*
 * Page of StoreInfoObject entries returned with a has_continue flag and a next_start_id string.
 */
package ir.alvitia.android.model.api;

import ir.alvitia.android.model.StoreInfoObject;

import java.util.ArrayList;

public class GetStoresOutput {
    public ArrayList<StoreInfoObject> stores;
    public boolean has_continue;
    public String next_start_id;
}
