/*
 * Cart purchase reply holding status, payment_info and cart_object_count; its status field takes
 * ActionProductToCartOutput.Status values, OK or Impossible.
 */
package ir.alvitia.android.model.api;

import ir.alvitia.android.model.PaymentInfoObject;

public class BuyCartOutput {
    public ActionProductToCartOutput.Status status;
    public PaymentInfoObject payment_info;
    public int cart_object_count;
    public enum Status{OK,Impossible}
}
