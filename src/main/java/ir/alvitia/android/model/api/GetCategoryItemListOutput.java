/*
 * Page of CategoryItemObject entries returned with a next_start_id string and a has_continue flag.
 */
package ir.alvitia.android.model.api;

import ir.alvitia.android.model.CategoryItemObject;

import java.util.ArrayList;

public class GetCategoryItemListOutput {
    public ArrayList<CategoryItemObject> category_items;
    public String next_start_id;
    public boolean has_continue;
}
