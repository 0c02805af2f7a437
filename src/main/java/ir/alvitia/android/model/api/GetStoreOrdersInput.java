/*
 * Request holding a store_code, a start_id and a state whose enum has Done as its only value.
 */
package ir.alvitia.android.model.api;

public class GetStoreOrdersInput {
    public String store_code;
    public StateEnum state;
    public String start_id;

    public enum StateEnum {Done}
}
