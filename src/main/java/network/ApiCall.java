package network;

/**
 * The project's name for an Rx DisposableObserver: a screen keeps the call it started and can
 * dispose it.
 */
public abstract class ApiCall<T> extends io.reactivex.observers.DisposableObserver<T> {
}
