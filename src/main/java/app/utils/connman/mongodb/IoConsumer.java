/*
 * Functional interface whose single method consumes a value and may throw IOException.
 */
package app.utils.connman.mongodb;

import java.io.IOException;

@FunctionalInterface
public interface IoConsumer<T> {
    void apply(T socket) throws IOException;
}
