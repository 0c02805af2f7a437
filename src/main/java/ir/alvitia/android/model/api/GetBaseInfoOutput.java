/*
 * Reply holding a single UpdateObject in its update field.
 */
package ir.alvitia.android.model.api;

import ir.alvitia.android.model.UpdateObject;

public class GetBaseInfoOutput {
    public UpdateObject update;
}
