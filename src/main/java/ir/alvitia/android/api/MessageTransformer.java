/*
 * Holds the reply type token and session id for one endpoint chain. When applied, it maps each
 * emitted item through a TokenOutputMapper that reads both fields.
 */
package ir.alvitia.android.api;

import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;

class MessageTransformer implements ObservableTransformer {
    final TypeToken token;
    final String sessionId;

    MessageTransformer(ApiClient apiClient, TypeToken token, String sessionId) {
        this.token = token;
        this.sessionId = sessionId;
    }

    @Override
    public ObservableSource apply(Observable upstream) {
        return upstream.map(new TokenOutputMapper(this));
    }
}
