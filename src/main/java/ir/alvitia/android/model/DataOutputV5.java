package ir.alvitia.android.model;

/**
 * Holder of the payload carried as JSON in data_v5.
 */
public class DataOutputV5<T> {
    /**
     * Gson writes and reads this as the single key "data" inside data_v5.
     */
    public T data;
}
