/*
 * Reply whose status is either OK or Used.
 */
package ir.alvitia.android.model.api;

public class AddStoreOutput {
    public Status status;
    public enum Status{OK,Used}
}
