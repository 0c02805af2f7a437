package ir.alvitia.android.model.api;

/**
 * Reply to using an item.
 */
public class UseItemOutput {
    public Status status;
    /**
     * OK is the only constant, so any other status string parses as null.
     */
    public enum Status{OK}
}
