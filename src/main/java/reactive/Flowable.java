package reactive;

import kotlinx.coroutines.u3515_2;

import task.ResultCallable;

import operators.EmptyHolder;
import operators.EmptyPublisher;
import operators.ScalarSupplier;

import mapping.Mapper;

public abstract class Flowable<T> implements Publisher<T> {
	public final <R> Flowable<R> flatMap(Mapper<? super T, ? extends Publisher<? extends R>> mapper) {
		u3515_2.ặ(Integer.MAX_VALUE, "maxConcurrency");
		u3515_2.ặ(BufferSize.bufferSize, "bufferSize");
		// A ResultCallable source is evaluated right away: null gives the shared empty instance,
		// and any other value is handed to the mapper, whose publisher is returned.
		if (this instanceof ResultCallable) {
			Object value = ((ResultCallable) this).call();
			if (value == null) {
				return (Flowable) EmptyHolder.instance;
			}
			return (Flowable) mapper.apply((T) value);
		}
		return (Flowable) new EmptyPublisher<Object>();
	}
}
