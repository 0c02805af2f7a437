/*
 * Copies the home-screen fields of a GetMainInfoOutput reply into camel-case fields: cart count,
 * both balances, the account name and the city. A null output throws a NullPointerException in the
 * constructor.
 */
package ir.alvitia.android.model;

import ir.alvitia.android.model.api.GetMainInfoOutput;

/**
 * Home screen info kept by the repository, built from GetMainInfoOutput.
 */
public class MainInfo {
    public int itemCartCount;
    public long totalBalance;
    public long remainBalance;
    public String name;
    public String city;

    public MainInfo(GetMainInfoOutput output) {
        itemCartCount = output.item_cart_count;
        totalBalance = output.total_account_balance;
        remainBalance = output.remain_account_balance;
        name = output.account_name;
        city = output.account_city;
    }
}
