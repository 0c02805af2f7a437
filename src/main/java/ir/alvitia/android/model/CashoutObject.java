package ir.alvitia.android.model;

/**
 * One cashout of a store and its state.
 */
public class CashoutObject {
    public long create_time;
    public long amount;
    public String description;
    public StatusEnum status;
    /**
     * Gson maps constants by name, so an unknown status parses as null.
     */
    public enum StatusEnum{Done,InProgress,Error}
}
