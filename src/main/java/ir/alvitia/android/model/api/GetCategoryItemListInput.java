/*
 * Request holding a category_id and a start_id.
 */
package ir.alvitia.android.model.api;

public class GetCategoryItemListInput {
    public String category_id;
    public String start_id;
}
