package ir.alvitia.android.model;

/**
 * An employee entered for a store.
 */
public class StoreEmployeeObject {
    /**
     * A store edit compares these as a whole list by their JSON form.
     */
    public String national_id;
    public String name;
    public String family;
    public String mobile;
}
