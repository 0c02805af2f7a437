/*
 * Acknowledgement reply whose ack_status takes one of five values: Done, Cancel, Impossible,
 * Expired or NotValid.
 */
package ir.alvitia.android.model.api;

public class AckPurchaseOutput {
    public Status ack_status;
    public enum Status{Done,Cancel,Impossible,Expired,NotValid}
}
