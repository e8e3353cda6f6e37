package app.utils;

import java.nio.file.Path;
import java.util.Set;

/**
 * An external program the application runs (mongodump, mongorestore, mongosh), with the options
 * its help lists and properties kept for it.
 */
public interface ToolExecutable {

    boolean supportsOption(String option);

    /**
     * A raw Set with no declared element type, so callers must cast its elements.
     */
    Set getSupportedOptions();

    Path getExecutablePath();

    Object getProperty(String key);

    Object setProperty(String key, Object value);

    Set getPropertyNames();
}
