package ir.alvitia.android.model;

/**
 * A store as customers see it, with its place and owner.
 */
public class StoreInfoObject {
    public String store_code;
    public String name;
    public String address;
    public String province_name;
    public String city_name;
    public String area_name;
    public String owner_name;
    public String owner_family;
    public String main_image;
    /**
     * location stays null when the reply has no location.
     */
    public LocationObject location;
}
