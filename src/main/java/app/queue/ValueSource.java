/*
 * Combines IndexedQueue with RxJava's Disposable and adds no members of its own.
 */
package app.queue;

import io.reactivex.disposables.Disposable;

public interface ValueSource<T> extends IndexedQueue<T>, Disposable {

}
