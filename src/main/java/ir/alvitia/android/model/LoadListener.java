package ir.alvitia.android.model;

/**
 * Callback of a repository call.
 */
public interface LoadListener<T> {
    /**
     * T is the payload type of the call being listened to.
     */
    void onDidLoad(T result);

    void onError(Exception e);
}
