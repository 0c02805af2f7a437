/*
 * Request holding only a store_code string.
 */
package ir.alvitia.android.model.api;

public class GetWalletStatusInput {
    public String store_code;
}
