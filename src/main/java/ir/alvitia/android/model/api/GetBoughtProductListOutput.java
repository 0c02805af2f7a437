/*
 * Page of BoughtProductObject entries returned with a has_continue flag and a next_start_id
 * string.
 */
package ir.alvitia.android.model.api;

import ir.alvitia.android.model.BoughtProductObject;

import java.util.ArrayList;

public class GetBoughtProductListOutput {
    public ArrayList<BoughtProductObject> products;
    public boolean has_continue;
    public String next_start_id;
}
