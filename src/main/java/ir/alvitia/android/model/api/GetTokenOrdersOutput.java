/*
 * Reply carrying a list of orders, a continuation flag and a next start id.
 */
package ir.alvitia.android.model.api;

import ir.alvitia.android.model.Order;

import java.util.ArrayList;

public class GetTokenOrdersOutput {
    public ArrayList<Order> orders;
    public boolean has_continue;
    public String next_start_id;
}
