/*
 * Narrows SimpleQueue so that poll declares no checked exception for callers.
 */
package app.queue;

public interface NonBlockingQueue<T> extends SimpleQueue<T> {
    @Override
    T poll();
}
