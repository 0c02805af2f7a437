/*
 * Reply holding a list of EmployeeStoreObject entries.
 */
package ir.alvitia.android.model.api;

import ir.alvitia.android.model.EmployeeStoreObject;

import java.util.ArrayList;

public class GetEmployeeStoresOutput {
    public ArrayList<EmployeeStoreObject> employee_stores;
}
