package ir.alvitia.android.helper;

import io.reactivex.observers.DisposableObserver;

/**
 * An observer that ends on an error as it does on completion: onError calls onComplete.
 */
public abstract class CompleteOnErrorObserver<T> extends DisposableObserver<T> {

    @Override
    public void onError(Throwable e) {
        // The error itself is dropped; subclasses only see completion.
        onComplete();
    }
}
