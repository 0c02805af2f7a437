/*
 * Reply holding a list of StoreInfoObject entries.
 */
package ir.alvitia.android.model.api;

import ir.alvitia.android.model.StoreInfoObject;

import java.util.ArrayList;

public class GetNearStoresOutput {
    public ArrayList<StoreInfoObject> stores;

}
