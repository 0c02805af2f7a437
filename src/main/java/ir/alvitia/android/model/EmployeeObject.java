package ir.alvitia.android.model;

/**
 * The signed-in seller employee.
 */
public class EmployeeObject {
    /**
     * SignInOutput uses this type for both employee and visitor.
     */
    public String name;
    public String family;
}
