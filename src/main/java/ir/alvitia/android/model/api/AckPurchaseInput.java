/*
 * Purchase acknowledgement request holding a purchase_track_id plus an Action of either Done or
 * Cancel.
 */
package ir.alvitia.android.model.api;

public class AckPurchaseInput {
    public Action action;
    public String purchase_track_id;
    public enum Action{Done,Cancel}
}
