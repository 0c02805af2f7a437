/*
 * Reply holding a TokenStatus of Invalid, Expired, OK or Impossible, together with a
 * PaymentOptionObject.
 */
package ir.alvitia.android.model.api;

import ir.alvitia.android.model.PaymentOptionObject;

public class GetPaymentOptionOutput {
    public TokenStatus token_status;
    public PaymentOptionObject payment_option;

    public enum TokenStatus {Invalid, Expired, OK, Impossible}
}
