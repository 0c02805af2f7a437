package ir.alvitia.android.model;

/**
 * A category a store can be registered under.
 */
public class VisitorCategoryObject {
    /**
     * Only category_id is compared when a store's categories are edited.
     */
    public String category_id;
    public String name;
}
