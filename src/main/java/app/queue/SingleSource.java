package app.queue;

import io.reactivex.Observable;

/**
 * Exposes this source as an Observable of the same element type.
 */
public interface SingleSource<T> {
    Observable<T> asSingle();
}
