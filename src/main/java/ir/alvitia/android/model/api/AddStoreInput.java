/*
 * Request data for adding a store: names, store code, city and province ids, contact numbers,
 * address, codes, images, categories, a location and a list of employees. The static generate
 * method builds one instance from a mix of fixed strings and RandomHelper values, then attaches
 * three employees made by testEmployee. Only otherImages and categories start as empty lists;
 * every other field, including other_images and store_employees, starts null until something sets
 * it.
 */
package ir.alvitia.android.model.api;

import ir.alvitia.android.helper.RandomHelper;
import ir.alvitia.android.model.LocationObject;
import ir.alvitia.android.model.StoreEmployeeObject;

import java.util.ArrayList;

public class AddStoreInput {
    public String name;
    public String store_name;
    public String store_code;
    public String city_id;
    public String province_id;
    public String guild_number;
    public String address;
    public String area_name;
    public ArrayList<String> otherImages = new ArrayList<>();
    public String business_license;
    /**
     * The list is created eagerly so that generate can add a category id without allocating it
     * first.
     */
    public ArrayList<String> categories = new ArrayList<>();
    public String village;
    public LocationObject location;
    public String family;
    public String mobile;
    public String phone;
    public String postal_code;
    public String national_id;
    public String sheba_number;
    public String main_image;
    public ArrayList<String> other_images;
    public ArrayList<StoreEmployeeObject> store_employees;

    // Builds a sample request filled with test data.
    public static AddStoreInput generate(){
        AddStoreInput res=new AddStoreInput();
        res.name= RandomHelper.randomString();
        res.store_name=RandomHelper.randomString();
        res.store_code="3333333";
        res.city_id="62a1c71b7b432d17a386dce2";
        res.province_id="62a1c7017b432d17a386dce1";
        res.guild_number="1234567890";
        res.address=RandomHelper.randomString();
        res.area_name=RandomHelper.randomString();
        res.family=RandomHelper.randomString();
        res.mobile="989121234567";
        res.phone="989120000000";
        res.postal_code="1234567890";
        res.national_id="1234567890";
        res.business_license=RandomHelper.randomString();
        res.sheba_number="123456789012345678901234";
        // Each of the two coordinates comes from its own RandomHelper.randomDouble call, so they
        // differ from run to run.
        res.location=new LocationObject(RandomHelper.randomDouble(),RandomHelper.randomDouble());
        res.categories.add("628b359cf63cc936c376c635");
        res.main_image="https://files.example/files/visitor/2022-06/62a19f1826fd46e748b4f212_ab653606-b4f8-498c-a532-2995888db836/storage/emulated/0/DCIM/Camera/IMG_20220609_193550335.jpg";
        // store_employees starts null, so this list must exist before the add calls below.
        res.store_employees=new ArrayList<>();
        // The three calls yield three distinct objects that carry identical fixed values.
        res.store_employees.add(testEmployee());
        res.store_employees.add(testEmployee());
        res.store_employees.add(testEmployee());
        return res;
    }

    /**
     * Returns a new employee with fixed mobile, national id, name and family on every call, so
     * callers never share one instance.
     */
    public static StoreEmployeeObject testEmployee() {
        StoreEmployeeObject res=new StoreEmployeeObject();
        res.mobile="989120000000";
        res.national_id="1234567890";
        res.name="fasfas";
        res.family="fasasgasgasg";
        return res;
    }
}
