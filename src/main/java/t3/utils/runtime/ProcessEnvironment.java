package t3.utils.runtime;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.apache.commons.lang3.SystemUtils;

import app.utils.AppPaths;

/**
 * Environment of the external programs the application starts.
 */
public final class ProcessEnvironment {

    private ProcessEnvironment() {
    }

    /**
     * On macOS, the library folder shipped next to the program, which started tools need in
     * DYLD_LIBRARY_PATH; empty elsewhere or when there is no such folder.
     */
    public static Optional<String> getDyldLibraryPath() {
        if (!SystemUtils.IS_OS_MAC) {
            return Optional.empty();
        }
        // The lib folder under the install directory. A plain file there counts as no folder.
        Path lib = AppPaths.getInstallDirectory().resolve("lib");
        return Files.isDirectory(lib) ? Optional.of(lib.toString()) : Optional.empty();
    }
}
