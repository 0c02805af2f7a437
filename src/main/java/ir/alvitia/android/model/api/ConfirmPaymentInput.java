/*
 * Request carrying only a payment_token, which the constructor sets.
 */
package ir.alvitia.android.model.api;

public class ConfirmPaymentInput {
    public String payment_token;

    public ConfirmPaymentInput(String payment_token) {
        this.payment_token = payment_token;
    }
}
