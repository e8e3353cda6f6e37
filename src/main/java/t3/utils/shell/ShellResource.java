/*
 * Something a shell holds that must be closed; closing may throw IOException.
 */
package t3.utils.shell;

import java.io.IOException;

public interface ShellResource {
    void close() throws IOException;
}
