/*
 * Request holding only an initial_code string.
 */
package ir.alvitia.android.model.api;

public class GetInitialStoreInfoInput {
    public String initial_code;
}
