/*
 * Reply holding a list of CityObject entries.
 */
package ir.alvitia.android.model.api;

import ir.alvitia.android.model.CityObject;

import java.util.ArrayList;

public class GetProvinceCityOutput {
    public ArrayList<CityObject> cities;
}
