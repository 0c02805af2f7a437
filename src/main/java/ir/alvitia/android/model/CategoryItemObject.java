package ir.alvitia.android.model;

/**
 * One item of a category: a coupon or a product, by type, with the count already in the cart.
 */
public class CategoryItemObject {
    public TypeEnum type;
    public CouponInfoObject coupon_info;
    public ProductObject product_info;
    public int cart_count;
    /**
     * This is not the same type as CartItemObject.CategoryItemType, despite the equal names.
     */
    public enum TypeEnum{Coupon,Product}
}
