/*
 * Reply holding a single VisitorStoreObject.
 */
package ir.alvitia.android.model.api;

import ir.alvitia.android.model.VisitorStoreObject;

public class GetInitialStoreInfoOutput {
    public VisitorStoreObject store;
}
