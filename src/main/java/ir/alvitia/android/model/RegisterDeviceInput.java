package ir.alvitia.android.model;

/**
 * Device registration with the push token.
 */
public class RegisterDeviceInput {
    /**
     * Versions are sent as strings, not numbers.
     */
    public String app_version;
    public String device_model;
    public String lang_code;
    public String system_version;
    public String token;
    public String device_hash;
}
