package ir.alvitia.android.model;

import ir.alvitia.android.model.api.WalletDetailObject;

import java.util.ArrayList;

/**
 * One wallet transaction; a negative total_price is a withdrawal.
 */
public class WalletTransaction {
    public long total_price;
    public long time;
    public String description;
    public String performer_name;
    /**
     * These rows are api.WalletDetailObject, not the model's WalletDetail.
     */
    public ArrayList<WalletDetailObject> transaction_details;
}
