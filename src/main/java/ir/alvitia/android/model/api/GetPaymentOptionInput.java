/*
 * Request holding a payment_token, a long payable_amount and a has_reduction flag; the constructor
 * takes its arguments in token, amount, flag order.
 */
package ir.alvitia.android.model.api;

public class GetPaymentOptionInput {
    public String payment_token;
    public long payable_amount;
    public boolean has_reduction;

    public GetPaymentOptionInput(String payment_token, long payable_amount,boolean has_reduction) {
        this.payable_amount = payable_amount;
        this.payment_token = payment_token;
        this.has_reduction = has_reduction;
    }
}
