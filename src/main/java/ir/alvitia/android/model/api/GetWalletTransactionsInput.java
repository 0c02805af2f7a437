/*
 * Request holding only a start_id.
 */
package ir.alvitia.android.model.api;

public class GetWalletTransactionsInput {

    public String start_id;
}
