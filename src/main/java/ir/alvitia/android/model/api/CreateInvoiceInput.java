/*
 * Invoice request holding a store_code, a list of InvoiceObject entries and a user_token.
 */
package ir.alvitia.android.model.api;

import ir.alvitia.android.model.InvoiceObject;

import java.util.ArrayList;

public class CreateInvoiceInput {
    public String store_code;
    public ArrayList<InvoiceObject> invoice_objects;
    public String user_token;
}
