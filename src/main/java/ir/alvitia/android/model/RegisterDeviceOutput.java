package ir.alvitia.android.model;

/**
 * Empty reply for device registration.
 */
public class RegisterDeviceOutput {
}
