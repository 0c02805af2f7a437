package callback;

/**
 * Tells the caller whether a background step succeeded.
 */
public interface Callback {

    /**
     * Neither method carries a value, so no result or error reaches the caller.
     */
    void onSuccess();

    void onFailure();
}
