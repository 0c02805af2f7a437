/*
 * Reply holding a list of CartItemObject entries and a long total_count.
 */
package ir.alvitia.android.model.api;

import ir.alvitia.android.model.CartItemObject;

import java.util.ArrayList;

public class GetCartItemsOutput {
    public ArrayList<CartItemObject> cart_items;
    public long total_count;
}
