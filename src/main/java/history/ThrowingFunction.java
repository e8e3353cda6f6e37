/*
 * Adapts a one-argument call that may throw a checked exception to a raw Function, wrapping any
 * Exception, unchecked ones included, in a new RuntimeException.
 */
package history;

import java.util.function.Function;

@FunctionalInterface
public interface ThrowingFunction {
    Object call(Object t) throws Exception;

    public static Function asFunction(ThrowingFunction throwingMethodShape) {
        return value -> {
            try {

                return throwingMethodShape.call(value);

            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
    }
}
