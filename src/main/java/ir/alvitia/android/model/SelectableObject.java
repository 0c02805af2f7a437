package ir.alvitia.android.model;

/**
 * An item of a selection list, shown by name.
 */
public interface SelectableObject {
    /**
     * The id picks the item; getName only supplies the text the list shows.
     */
    String getId();

    String getName();
}
