/*
 * Page of CashoutObject entries returned with a has_continue flag and a next_start_id string.
 */
package ir.alvitia.android.model.api;

import ir.alvitia.android.model.CashoutObject;

import java.util.ArrayList;

public class GetStoreCashoutsOutput {
    public ArrayList<CashoutObject> cashouts;
    public boolean has_continue;
    public String next_start_id;
}
