package ir.alvitia.android.model.api;

/**
 * Code sending reply; SendAuxData asks for extra data titled aux_data_title.
 */
public class SendCodeOutput {
    public Status status;
    public String phone_code_hash;
    public int code_digits_count;
    public String aux_data_title;
    /**
     * This caps the length of the extra data that SendAuxData asks for.
     */
    public int aux_data_max_digits;
    public enum Status{OK,SendAuxData,InvalidAuxData}
}
