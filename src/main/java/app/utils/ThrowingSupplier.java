package app.utils;

/**
 * A supplier whose value may fail to be had.
 */
@FunctionalInterface
public interface ThrowingSupplier<T> {

	/**
	 * Unlike Supplier, checked exceptions reach the caller without being wrapped.
	 */
	T get() throws Exception;
}
