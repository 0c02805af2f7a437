package rx.single;

import validation.DisposableChecks;

import io.reactivex.MaybeObserver;
import io.reactivex.l_2;
import io.reactivex.s_2;

import disposables.Disposable;

import observers.DeferredResultDisposable;

/**
 * Only the create factory is usable; subscribing directly throws AbstractMethodError.
 */
public final class SingleWrapper<T> extends l_2<T> {

    public static <T> MaybeObserver<T> create(final s_2<? super T> downstream) {
        return new WrappedObserver<T>(downstream);
    }

    @Override
    protected void subscribeActual(s_2 observer) {
        throw new AbstractMethodError();
    }

    static final class WrappedObserver<T> extends DeferredResultDisposable<T> implements MaybeObserver<T> {

        Disposable upstream;

        WrappedObserver(s_2<? super T> downstream) {
            super(downstream);
        }

        @Override
        public void onSubscribe(Disposable d) {
            // Upstream is stored and this observer is passed downstream only when validate accepts
            // d.
            if (DisposableChecks.validate(this.upstream, d)) {
                this.upstream = d;

                this.downstream.onSubscribe(this);
            }
        }

        @Override
        public void onSuccess(T next) {
            this.succeed(next);
        }

        @Override
        public void onError(Throwable e) {
            this.fail(e);
        }

        @Override
        public void onComplete() {
            this.complete();
        }

        @Override
        public void dispose() {
            // Disposing this result holder also disposes the stored upstream subscription.
            super.dispose();
            upstream.dispose();
        }
    }
}
