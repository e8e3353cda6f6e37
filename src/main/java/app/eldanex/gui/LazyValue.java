/*
 * Holds a CompositeJob that a supplier produces on demand: load() runs the supplier and stores the
 * result, and from then on isLoaded() reports true.
 */
package app.eldanex.gui;

import java.util.Optional;
import java.util.function.Supplier;

import t3.utils.jobs.CompositeJob;

/**
 * Represent a value that can be initialized later.
 */
public class LazyValue {

    private volatile boolean loaded = false;
    private Optional<CompositeJob> value = Optional.empty();
    private final Supplier<CompositeJob> supplier;

    public LazyValue(final Supplier<CompositeJob> supplier) {
        this.supplier = supplier;
    }

    public Optional<CompositeJob> load() {
        // A null result becomes an empty Optional, and every call runs the supplier again.
        value = Optional.ofNullable(supplier.get());
        loaded = true;
        return value;
    }

    public Optional<CompositeJob> getValue() {
        return value;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public static LazyValue empty() {
        return new LazyValue(() -> null);
    }
}
