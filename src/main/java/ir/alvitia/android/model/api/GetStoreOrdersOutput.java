/*
 * Page of EmployeeOrder entries returned with a next_start_id string and a has_continue flag.
 */
package ir.alvitia.android.model.api;

import ir.alvitia.android.model.EmployeeOrder;

import java.util.ArrayList;

public class GetStoreOrdersOutput {
    public ArrayList<EmployeeOrder> orders;
    public String next_start_id;
    public boolean has_continue;
}
