/*
 * Builds a store edit request that holds only the fields that differ between a store's old state
 * and its edited input. Each pair of values is serialized with Gson and compared as JSON text, so
 * lists and nested objects compare by content rather than by identity. Unchanged fields are left
 * out of update_parameters.
 */
package ir.alvitia.android.model.api;

import com.google.gson.Gson;

import ir.alvitia.android.model.VisitorCategoryObject;
import ir.alvitia.android.model.VisitorStoreObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Store edit request; update_parameters maps each changed AddStoreInput key to its new value.
 */
public class VisitorEditStoreInput {
    public String store_code;
    public HashMap<String, Object> update_parameters;

    /**
     * old must not be null. Old categories are turned into a list of ids, in their original order,
     * before they are compared.
     */
    public static VisitorEditStoreInput createFromStoreObject(VisitorStoreObject old, AddStoreInput edited) {
        VisitorEditStoreInput res = new VisitorEditStoreInput();
        res.store_code = old.store_code;
        res.update_parameters = new HashMap<>();
        ArrayList<String> oldCategories = new ArrayList<>();
        if (old.categories != null) {
            for (VisitorCategoryObject category : old.categories) {
                oldCategories.add(category.category_id);
            }
        }
        // store_code is diffed like any other field, so a changed code goes into update_parameters
        // while res.store_code keeps the old code.
        res.putIfChanged("store_code", old.store_code, edited.store_code);
        res.putIfChanged("guild_number", old.guild_number, edited.guild_number);
        res.putIfChanged("store_name", old.store_name, edited.store_name);
        // A missing old province or city compares as null, which Gson writes as the text null, so
        // an edited id that is also null counts as unchanged.
        res.putIfChanged("province_id", old.province == null ? null : old.province.province_id, edited.province_id);
        res.putIfChanged("city_id", old.city == null ? null : old.city.city_id, edited.city_id);
        res.putIfChanged("village", old.village, edited.village);
        res.putIfChanged("address", old.address, edited.address);
        res.putIfChanged("location", old.location, edited.location);
        res.putIfChanged("main_image", old.main_image, edited.main_image);
        res.putIfChanged("business_license", old.business_license, edited.business_license);
        res.putIfChanged("name", old.name, edited.name);
        res.putIfChanged("family", old.family, edited.family);
        res.putIfChanged("national_id", old.national_id, edited.national_id);
        res.putIfChanged("mobile", old.mobile, edited.mobile);
        res.putIfChanged("phone", old.phone, edited.phone);
        res.putIfChanged("postal_code", old.postal_code, edited.postal_code);
        res.putIfChanged("sheba_number", old.sheba_number, edited.sheba_number);
        // Order matters in the JSON comparison: ids [a,b] against [b,a] produce different text, so
        // the categories are sent.
        res.putIfChanged("categories", oldCategories, edited.categories);
        res.putIfChanged("store_employees", old.store_employees, edited.store_employees);
        return res;
    }

    /**
     * A changed value is stored as the new object itself, not as its JSON text, and a value
     * changed to null is stored as null.
     */
    private void putIfChanged(String key, Object oldValue, Object newValue) {
        Gson gson = new Gson();
        if (!gson.toJson(oldValue).equals(gson.toJson(newValue))) {
            update_parameters.put(key, newValue);
        }
    }
}
