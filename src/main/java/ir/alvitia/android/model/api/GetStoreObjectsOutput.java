/*
 * Page of InvoiceObject entries; has_continue starts false and next_start_id is a string.
 */
package ir.alvitia.android.model.api;

import ir.alvitia.android.model.InvoiceObject;

import java.util.ArrayList;

public class GetStoreObjectsOutput {
    public ArrayList<InvoiceObject> objects;
    public boolean has_continue=false;
    public String next_start_id;
}
