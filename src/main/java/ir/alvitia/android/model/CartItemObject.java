package ir.alvitia.android.model;

/**
 * One cart line: a coupon or a product, by type, with its count.
 */
public class CartItemObject {
    public CategoryItemType type;
    public CouponInfoObject coupon_info;
    public ProductObject product_info;
    public int count;
    /**
     * This is a separate type from CategoryItemObject.TypeEnum, though the constant names match.
     */
    public enum CategoryItemType{Coupon,Product}
}
