package ir.alvitia.android.api;

import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import network.ApiException;

/**
 * The steps every server call goes through: its threads, and retries of a failed call.
 */
class RxTransformers {

    // The call runs on the io scheduler and its result arrives on the main thread.
    <T> ObservableTransformer<T, T> applyDefaults() {
        return upstream -> upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    // After a failure the call is made again after each delay in turn (in seconds); when they are
    // used up the error goes on. An ApiException is an answer from the server and is not retried.
    <T> ObservableTransformer<T, T> retryWithDelays(final int... seconds) {
        return upstream -> upstream.retryWhen(errors -> {
            // One counter per subscription. It is an array so the lambda can change it.
            final int[] attempt = {0};
            return errors.flatMap(error -> {
                if (error instanceof ApiException || attempt[0] >= seconds.length) {
                    return Observable.<Long>error(error);
                }
                // Example: retryWithDelays(1, 5) waits 1 s after the first failure and 5 s after
                // the second. A third failure passes on, so there are at most three attempts. With
                // no delays there is no retry.
                return Observable.timer(seconds[attempt[0]++], TimeUnit.SECONDS);
            });
        });
    }
}
