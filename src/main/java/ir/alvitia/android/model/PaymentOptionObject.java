package ir.alvitia.android.model;

/**
 * How a payment is made.
 */
public class PaymentOptionObject {
    public Provider provider;
    /**
     * Wallet is the only provider; any other value parses as null.
     */
    public enum Provider{Wallet}
}
