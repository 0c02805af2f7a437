package ir.alvitia.android.model;

import java.util.ArrayList;

/**
 * A customer order with its store and lines.
 */
public class Order {
    public String order_track_id;
    public long create_time;
    public long total_price;
    /**
     * This has the same shape as EmployeeOrder, plus store_data for the customer view.
     */
    public long subsidy_credit;
    public StoreInfoObject store_data;
    public ArrayList<OrderObject> order_objects;
}
