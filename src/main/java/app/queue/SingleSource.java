package app.queue;

import io.reactivex.l_2;

/**
 * Exposes this source as an l_2 of the same element type.
 */
public interface SingleSource<T> {
    l_2<T> asSingle();
}
