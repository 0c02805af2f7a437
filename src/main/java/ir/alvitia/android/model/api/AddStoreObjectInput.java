/*
 * Request to add a store object, holding store_code, name, a long price, object_id and a can_edit
 * flag that starts false.
 */
package ir.alvitia.android.model.api;

public class AddStoreObjectInput {
    public String store_code;
    public String object_name;
    public long price;
    public String object_id;
    public boolean can_edit = false;
}
