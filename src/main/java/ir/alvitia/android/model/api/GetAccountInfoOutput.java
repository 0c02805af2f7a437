/*
 * Account info reply holding an employee, an employee_store, a long income and a show_income flag.
 */
package ir.alvitia.android.model.api;

import ir.alvitia.android.model.EmployeeObject;
import ir.alvitia.android.model.EmployeeStoreObject;

public class GetAccountInfoOutput {
    public EmployeeObject employee;
    public EmployeeStoreObject employee_store;
    public long income;
    public boolean show_income;
}
