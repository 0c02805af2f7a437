package ir.alvitia.android.model.api;

/**
 * Empty reply for a store edit.
 */
public class VisitorEditStoreOutput {
}
