package ir.alvitia.android.model.api;

/**
 * One detail row of a wallet transaction.
 */
public class WalletDetailObject {
    public String title;
    public String value_desc;
    public long price;
}
