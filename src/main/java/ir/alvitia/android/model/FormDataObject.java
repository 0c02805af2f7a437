package ir.alvitia.android.model;

/**
 * Upload form: the fields to post with the file to main_url, and the download_url it gets.
 */
public class FormDataObject {
    public String main_url;
    /**
     * The x_amz fields and policy are posted as-is with the file to main_url.
     */
    public String x_amz_algorithm;
    public String x_amz_credential;
    public String x_amz_date;
    public String policy;
    public String x_amz_signature;
    public String key;
    public String download_url;
}
