/*
 * Request holding an object_id and a store_code.
 */
package ir.alvitia.android.model.api;

public class GetObjectByBarcodeInput {
    public String object_id;
    public String store_code;
}
