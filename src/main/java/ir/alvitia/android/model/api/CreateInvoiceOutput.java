/*
 * Invoice reply holding inquiry_status (EnoughCredit, NotEnoughCredit or InvalidUserToken), a long
 * subsidy_credit and a purchase_track_id.
 */
package ir.alvitia.android.model.api;

public class CreateInvoiceOutput {
    public Status inquiry_status;
    public long subsidy_credit;
    public String purchase_track_id;
    public enum Status{EnoughCredit,NotEnoughCredit,InvalidUserToken}
}
