package t3.common.oidc;

/**
 * A supplier that may throw checked exceptions.
 */
@FunctionalInterface
public interface UnsafeSupplier<T> {

    T runUnsafe() throws Exception;

    /**
     * Runs the supplier and rethrows any checked exception wrapped in a RuntimeException.
     */
    static <T> T getUnchecked(UnsafeSupplier<T> supplier) {
        try {
            return supplier.runUnsafe();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
