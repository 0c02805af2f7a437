package ir.alvitia.android.model;

/**
 * A store the seller employee works for.
 */
public class EmployeeStoreObject {
    /**
     * Gson binds these fields by name, so keep the names as the JSON keys.
     */
    public String store_code;
    public String name;
    public String address;
}
