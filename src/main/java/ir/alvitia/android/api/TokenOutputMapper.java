/*
 * Decodes each MessengerOutput in an endpoint chain by calling its makeDataV5 with the owning
 * transformer's type token and session id. Any other item passes through unchanged, and the same
 * object is always returned.
 */
package ir.alvitia.android.api;

import io.reactivex.functions.Function;

import android.util.Log;

import ir.alvitia.android.model.MessengerOutput;

class TokenOutputMapper implements Function{
    final MessageTransformer transformer;
    TokenOutputMapper(MessageTransformer transformer) {
        this.transformer = transformer;
    }

    @Override
    public Object apply(Object o) throws Exception {
        Log.e("addServerErrorHandler", "apply: Exception");
        if (o instanceof MessengerOutput) {
            MessengerOutput output = (MessengerOutput) o;
            output.makeDataV5(transformer.token, transformer.sessionId);
        }
        return o;
    }
}
