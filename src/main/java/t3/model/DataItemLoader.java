/*
 * Turns a stored task file into a DataItem through XStream and records the file path on the
 * result. A RuntimeException while reading, or a result that is not a DataItem, gives an
 * InvalidDataItem instead of an exception. In REPORT mode a read failure is also logged, and the
 * invalid item keeps the reason.
 */
package t3.model;

import java.io.InputStream;
import java.nio.file.Path;

import org.pmw.tinylog.Logger;

import app.utils.Serializer;

/**
 * Reads a stored task file (XStream XML).
 */
public final class DataItemLoader {

    private static final DataItemLoader INSTANCE = new DataItemLoader();

    private DataItemLoader() {
    }

    public static DataItemLoader getInstance() {
        return INSTANCE;
    }

    /** The item in the stream, or an {@link InvalidDataItem} saying why it could not be read. */
    public DataItem load(InputStream stream, Path file, LoadMode mode) {
        try {
            Object read = Serializer.createXStream().fromXML(stream);
            if (read instanceof DataItem item) {
                item.setLocation(file);
                return item;
            }
            return invalid(file, "not a task file", mode);
        } catch (RuntimeException e) {
            // Only REPORT mode logs the failure; in any other mode the invalid item is returned
            // silently, with a null reason.
            if (mode == LoadMode.REPORT) {
                Logger.warn(e, "Failed to read task file {}", file);
            }
            return invalid(file, e.getMessage(), mode);
        }
    }

    private static DataItem invalid(Path file, String reason, LoadMode mode) {
        // A null file gets the placeholder name "?"; otherwise only the file name is shown,
        // without its directory.
        InvalidDataItem item = new InvalidDataItem(file == null ? "?" : String.valueOf(file.getFileName()),
                mode == LoadMode.REPORT ? reason : null);
        item.setLocation(file);
        return item;
    }
}
