/*
 * Reply holding one FormDataObject under the form_data key.
 */
package ir.alvitia.android.model.api;

import ir.alvitia.android.model.FormDataObject;

/**
 * Upload form reply.
 */
public class UploadImageOutput {
    public FormDataObject form_data;
}
