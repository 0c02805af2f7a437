package ir.alvitia.android.model;

/**
 * An item used in the seller's store.
 */
public class SellerUsedItemObject {
}
