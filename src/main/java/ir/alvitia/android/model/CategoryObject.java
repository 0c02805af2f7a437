package ir.alvitia.android.model;

/**
 * A shop category with its image.
 */
public class CategoryObject {
    /**
     * Field names are the JSON keys Gson maps, so renaming one breaks parsing.
     */
    public String category_id;
    public String name;
    public String image_url;
}
