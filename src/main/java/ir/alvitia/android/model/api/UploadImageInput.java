package ir.alvitia.android.model.api;

/**
 * Request for an upload form for one file.
 */
public class UploadImageInput {
    /**
     * Only the name is sent here; the file itself goes out with FormDataObject.
     */
    public String file_name;
}
