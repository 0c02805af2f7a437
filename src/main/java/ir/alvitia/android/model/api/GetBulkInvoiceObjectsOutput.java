/*
 * Reply holding a list of InvoiceObject entries.
 */
package ir.alvitia.android.model.api;

import ir.alvitia.android.model.InvoiceObject;

import java.util.ArrayList;

public class GetBulkInvoiceObjectsOutput {
    public ArrayList<InvoiceObject> invoice_objects;
}
