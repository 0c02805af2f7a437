/*
 * Request holding a start_id and a state of either Open or Done.
 */
package ir.alvitia.android.model.api;

public class GetTokenOrdersInput {
    public StateEnum state;
    public String start_id;
    public enum StateEnum{Open,Done}
}
