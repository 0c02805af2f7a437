/*
 * Reply holding a list of VisitorCategoryObject entries.
 */
package ir.alvitia.android.model.api;

import ir.alvitia.android.model.VisitorCategoryObject;

import java.util.ArrayList;

public class GetVisitorCategoriesOutput {
    public ArrayList<VisitorCategoryObject> categories;
}
