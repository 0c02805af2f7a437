/*
 * Page of WalletTransaction entries returned with a has_continue flag and a next_start_id string.
 */
package ir.alvitia.android.model.api;

import ir.alvitia.android.model.WalletTransaction;

import java.util.ArrayList;

public class GetWalletTransactionsOutput {
    public ArrayList<WalletTransaction> transactions;
    public boolean has_continue;
    public String next_start_id;
}
