/*
 * Holds what a visitor enters to register a store: its name, place, location and images, the
 * owner's details, categories and employees.
 */
package ir.alvitia.android.model;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * A store registered by the visitor; copyObject makes a deep copy.
 */
public class VisitorStoreObject {
    public String store_code;
    public String store_name;
    public String guild_number;
    public ProvinceObject province;
    public CityObject city;
    public String village;
    public String address;
    public String area_name;
    public LocationObject location;
    public String main_image;
    public String business_license;
    public String name;
    public String family;
    public String national_id;
    public String mobile;
    public String phone;
    public String postal_code;
    public String sheba_number;
    public ArrayList<VisitorCategoryObject> categories;
    public ArrayList<StoreEmployeeObject> store_employees;

    /**
     * The copy is made by round-tripping through Gson JSON, so nested objects and lists are new
     * instances and changes to them do not reach the original.
     */
    public static VisitorStoreObject copyObject(VisitorStoreObject object) {
        Gson gson = new Gson();
        return gson.fromJson(gson.toJson(object), VisitorStoreObject.class);
    }
}
