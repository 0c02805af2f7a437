/*
 * Page of VisitorStoreObject entries returned with a has_continue flag and a next_start_id string.
 */
package ir.alvitia.android.model.api;

import ir.alvitia.android.model.VisitorStoreObject;

import java.util.ArrayList;

public class GetVisitorStoresOutput {
    public ArrayList<VisitorStoreObject> stores;
    public boolean has_continue;
    public String next_start_id;
}
