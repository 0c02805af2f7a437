package ir.alvitia.android.model;

import java.util.ArrayList;

/**
 * An order of the seller's store with its lines.
 */
public class EmployeeOrder {
    public String order_track_id;
    public long create_time;
    public long total_price;
    public long subsidy_credit;
    /**
     * These lines share OrderObject with the customer-side Order.
     */
    public ArrayList<OrderObject> order_objects;
}
