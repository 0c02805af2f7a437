/*
 * Wraps a request's data with the auth token, the method name and a temporary session.
 */
package ir.alvitia.android.model;

import com.google.gson.Gson;

/**
 * Request envelope; makeDataV5 moves data into data_v5 as JSON.
 */
public class MessengerInput<T> {
    public String auth_token;
    public String method;
    public T data;
    public String tmp_session;
    public String data_v5;

    public MessengerInput(String authToken) {
        this.auth_token = authToken;
    }

    /**
     * Call this after data is set. It wraps data in a DataOutputV5, writes it to data_v5 as JSON
     * and clears data, so the payload then exists only in data_v5.
     */
    public void makeDataV5() {
        DataOutputV5<T> dataV5 = new DataOutputV5<>();
        dataV5.data = data;
        data_v5 = new Gson().toJson(dataV5);
        data = null;
    }
}
