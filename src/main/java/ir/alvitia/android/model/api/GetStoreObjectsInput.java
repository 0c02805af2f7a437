/*
 * Request holding an object_type from InvoiceObject.TypeEnum, a start_id and a store_code.
 */
package ir.alvitia.android.model.api;

import ir.alvitia.android.model.InvoiceObject;

public class GetStoreObjectsInput {
    public InvoiceObject.TypeEnum object_type;
    public String start_id;
    public String store_code;
}
