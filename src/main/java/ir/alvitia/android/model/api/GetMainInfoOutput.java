/*
 * Reply holding an int item_cart_count, an account name and city, and long total and remaining
 * balances.
 */
package ir.alvitia.android.model.api;

public class GetMainInfoOutput {
    public int item_cart_count;
    public String account_name;
    public String account_city;
    public long total_account_balance;
    public long remain_account_balance;
}
