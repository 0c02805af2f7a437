package ir.alvitia.android.model;

/**
 * A product as the seller sees it after a scan.
 */
public class EmployeeProductObject {
    public String qr_token;
    public String name;
    public int count;
    /**
     * Unlike EmployeeCouponObject, a product here carries no image URL.
     */
    public long price;
}
