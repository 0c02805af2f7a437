/*
 * Request with no fields, built through its no-argument constructor.
 */
package ir.alvitia.android.model.api;

public class GetBaseInfoInput {

    public GetBaseInfoInput() {
    }
}
