/*
 * Lookup reply holding an OK or NotFound status, a has_price flag and an InvoiceObject.
 */
package ir.alvitia.android.model.api;

import ir.alvitia.android.model.InvoiceObject;

public class GetObjectByBarcodeOutput {
    public Status status;
    public boolean has_price;
    public InvoiceObject object;
    public enum Status{OK,NotFound}
}
