/*
 * Plain data holder for the customer's name, phone, national id, city and is_head flag.
 */
package ir.alvitia.android.model;

/**
 * The signed-in customer.
 */
public class UserObject {
    public String name;
    public String family;
    public String phone;
    public String national_id;
    public boolean is_head;
    public String city_name;
}
