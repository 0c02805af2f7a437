/*
 * Request pairing a product_id with an int count; the constructor sets both fields at once.
 */
package ir.alvitia.android.model.api;

public class ActionProductToCartInput {
    public String product_id;
    public int count;

    public ActionProductToCartInput(String product_id, int count) {
        this.product_id = product_id;
        this.count = count;
    }
}
