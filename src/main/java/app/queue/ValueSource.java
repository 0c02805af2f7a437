package app.queue;

import disposable.Disposable;

/**
 * Combines indexed queue access with disposal under a single type.
 */
public interface ValueSource<T> extends IndexedQueue<T>, Disposable {

}
