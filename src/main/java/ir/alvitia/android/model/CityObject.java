package ir.alvitia.android.model;

/**
 * A city of a province; selectable in the city list.
 */
public class CityObject implements SelectableObject {
    public String city_id;
    public String name;

    @Override
    public String getId() {
        // The selection list tells cities apart by this id, not by name.
        return city_id;
    }

    @Override
    public String getName() {
        return name;
    }
}
