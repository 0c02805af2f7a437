/*
 * Adds an int-to-int lookup, indexOf, to SimpleQueue's four operations.
 */
package app.queue;

public interface IndexedQueue<T> extends SimpleQueue<T> {
    int indexOf(int i);
}
