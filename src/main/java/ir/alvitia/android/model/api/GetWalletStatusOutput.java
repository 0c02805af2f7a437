/*
 * Reply holding a long wallet_amount and a list of WalletDetail entries.
 */
package ir.alvitia.android.model.api;

import ir.alvitia.android.model.WalletDetail;

import java.util.ArrayList;

public class GetWalletStatusOutput {
    public long wallet_amount;
    public ArrayList<WalletDetail> wallet_details;
}
