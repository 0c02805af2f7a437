package ir.alvitia.android.model;

/**
 * Payment to make for a cart: token, amount and reduction.
 */
public class PaymentInfoObject {
    /**
     * Field names are the JSON keys Gson fills, so keep them unchanged.
     */
    public String payment_token;
    public long payment_amount;
    public long reduction_amount;
    public String payment_description;
}
