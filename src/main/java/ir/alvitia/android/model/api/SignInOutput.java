package ir.alvitia.android.model.api;

import ir.alvitia.android.model.EmployeeObject;
import ir.alvitia.android.model.UserObject;

/**
 * Sign-in reply: the auth token and the profile of the flavor.
 */
public class SignInOutput {
    public StatusEnum status;
    public String auth;
    /**
     * Each profile is null when the reply omits it; visitor also uses EmployeeObject.
     */
    public EmployeeObject employee;
    public UserObject user;
    public EmployeeObject visitor;
    public enum StatusEnum{OK,CodeIsExpired,CodeIsUsed,CodeIsInvalid}
}
