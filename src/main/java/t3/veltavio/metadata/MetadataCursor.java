package t3.veltavio.metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Items read from the server's metadata one at a time.
 */
public final class MetadataCursor<T> implements AutoCloseable {

    private final Supplier<T> next;
    private final Runnable closer;

    /**
     * Made by MetadataReader.
     */
    MetadataCursor(Supplier<T> next, Runnable closer) {
        this.next = next;
        this.closer = closer;
    }

    /** The next item, or null after the last. */
    public T next() {
        return next.get();
    }

    /**
     * Reads the items left, in order; the cursor is not closed.
     */
    public List<T> fetchAll() {
        List<T> all = new ArrayList<>();
        for (T item = next(); item != null; item = next()) {
            all.add(item);
        }
        return all;
    }

    @Override
    public void close() {
        closer.run();
    }
}
