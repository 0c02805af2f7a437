package ir.alvitia.android.model;

/**
 * A province; selectable in the province list.
 */
public class ProvinceObject implements SelectableObject {
    public String province_id;
    public String name;

    @Override
    public String getId() {
        // VisitorEditStoreInput compares this id as province_id when a store is edited.
        return province_id;
    }

    @Override
    public String getName() {
        return name;
    }
}
