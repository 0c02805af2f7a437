/*
 * Reply holding an OK or Used status and a long total_wallet_amount.
 */
package ir.alvitia.android.model.api;

public class ReverseBoughtCouponOutput {
    public Status status;
    public long total_wallet_amount;
    public enum Status{OK,Used}
}
