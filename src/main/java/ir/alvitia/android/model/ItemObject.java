package ir.alvitia.android.model;

/**
 * A scanned item: a coupon or a product, by type.
 */
public class ItemObject {
    public Type type;
    public EmployeeCouponObject coupon;
    public EmployeeProductObject product;
    /**
     * This is yet another enum with Coupon and Product, distinct from the cart and category ones.
     */
    public enum Type{Coupon,Product}
}
