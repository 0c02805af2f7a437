/*
 * Request holding search_text and start_id strings.
 */
package ir.alvitia.android.model.api;

public class GetStoresInput {
        public String search_text;
        public String start_id;
}
