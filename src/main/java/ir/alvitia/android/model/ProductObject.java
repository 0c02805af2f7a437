/*
 * Plain data holder for a product: id, name, price, image URL and price text.
 */
package ir.alvitia.android.model;

/**
 * A product on sale.
 */
public class ProductObject {
    public String product_id;
    public String name;
    public long price;
    public String image_url;
    public String price_description;
}
