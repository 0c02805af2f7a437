package ir.alvitia.android.model.api;

/**
 * Sign-in request with the code sent to the phone.
 */
public class SignInInput {
    public String phone_number;
    /**
     * Pass back the phone_code_hash that SendCodeOutput returned.
     */
    public String phone_code_hash;
    public String phone_code;
}
