/*
 * Reply holding a list of CategoryObject entries.
 */
package ir.alvitia.android.model.api;

import ir.alvitia.android.model.CategoryObject;

import java.util.ArrayList;

public class GetCategoriesOutput {
    public ArrayList<CategoryObject> categories;
}
