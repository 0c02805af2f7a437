/*
 * Reply holding a list of ProvinceObject entries.
 */
package ir.alvitia.android.model.api;

import ir.alvitia.android.model.ProvinceObject;

import java.util.ArrayList;

public class GetProvinceOutput {
    public ArrayList<ProvinceObject> provinces;

}
