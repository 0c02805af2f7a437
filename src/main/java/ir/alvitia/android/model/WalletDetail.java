package ir.alvitia.android.model;

/**
 * One row of the wallet breakdown.
 */
public class WalletDetail {
    /**
     * This has the same fields as api.WalletDetailObject, which WalletTransaction uses instead.
     */
    public String title;
    public String value_desc;
    public long price;
}
