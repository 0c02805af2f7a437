package ir.alvitia.android.model.api;

import ir.alvitia.android.model.UpdateObject2;

/**
 * Base info reply holding update details.
 */
public class GetBaseInfoOutput {
    public UpdateObject2 update;
}
