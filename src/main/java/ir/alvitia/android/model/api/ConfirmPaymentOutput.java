/*
 * Payment confirmation reply with one of six PaymentStatus values, a user message, a long
 * total_amount, a track_code and a share_string.
 */
package ir.alvitia.android.model.api;

public class ConfirmPaymentOutput {
    public PaymentStatus payment_status;
    public String user_message;
    public long total_amount;
    public String track_code;
    public String share_string;

    public enum PaymentStatus {Invalid, LowWallet, NotPaid, NoService, OK, Unknown}
}
