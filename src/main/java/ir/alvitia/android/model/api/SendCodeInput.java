/*
 * Request holding phone_number and aux_data strings.
 */
package ir.alvitia.android.model.api;

public class SendCodeInput {
    public String phone_number;
    public String aux_data;
}
