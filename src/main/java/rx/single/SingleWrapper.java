/*
 * Adapts an Observer into a MaybeObserver through create. A success value is delivered and then
 * completes the downstream, an empty completion just completes, and errors are forwarded.
 */
package rx.single;

import io.reactivex.internal.disposables.DisposableHelper;

import io.reactivex.MaybeObserver;
import io.reactivex.Observable;
import io.reactivex.Observer;

import io.reactivex.disposables.Disposable;

import io.reactivex.internal.observers.DeferredScalarDisposable;

public final class SingleWrapper<T> extends Observable<T> {

    public static <T> MaybeObserver<T> create(final Observer<? super T> downstream) {
        return new WrappedObserver<T>(downstream);
    }

    @Override
    protected void subscribeActual(Observer observer) {
        // Subscribing to a SingleWrapper itself throws; only the nested observer returned by
        // create is used.
        throw new AbstractMethodError();
    }

    static final class WrappedObserver<T> extends DeferredScalarDisposable<T> implements MaybeObserver<T> {

        Disposable upstream;

        WrappedObserver(Observer<? super T> downstream) {
            super(downstream);
        }

        @Override
        public void onSubscribe(Disposable d) {
            // validate accepts only the first upstream; downstream gets this wrapper as its
            // Disposable, so disposing it also reaches the upstream through dispose.
            if (DisposableHelper.validate(this.upstream, d)) {
                this.upstream = d;

                this.downstream.onSubscribe(this);
            }
        }

        @Override
        public void onSuccess(T next) {
            this.complete(next);
        }

        @Override
        public void onError(Throwable e) {
            this.error(e);
        }

        @Override
        public void onComplete() {
            this.complete();
        }

        @Override
        public void dispose() {
            // Disposes this wrapper's own state before the upstream subscription.
            super.dispose();
            upstream.dispose();
        }
    }
}
