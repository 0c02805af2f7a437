/*
 * A queue contract of four operations, where only poll declares a checked exception.
 */
package app.queue;

public interface SimpleQueue<T> {
    void clear();

    boolean isEmpty();

    boolean offer(T t);

    T poll() throws Exception;
}
