/*
 * Single shared instance that holds the list of saved local repository entries and persists it as
 * XStream XML inside one zip entry, in a file under the data folder's git subfolder.
 * loadRepositories replaces the list from that file and saveRepositories overwrites the file with
 * the whole list; failures in either are logged, not thrown.
 */
package t3.git;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.pmw.tinylog.Logger;

import app.utils.PathUtils;
import app.utils.Serializer;

public enum RepositoryRegistry {

    INSTANCE;

    /**
     * Resolved once when the enum is first used; a null data folder fails that initialization.
     */
    private final Path repoPath = Paths.get(Objects.requireNonNull(PathUtils.dataDir()).toString(), "git");
    private static final String fileName = "localRepositories";

    public List getLocalRepositories() {
        return localRepositories;
    }
    private List localRepositories = new ArrayList();

    public void saveRepositories() {
        try {
            if (!Files.exists(repoPath))
                Files.createDirectories(repoPath);

            try  (ZipOutputStream output = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(Paths.get(repoPath.toString(), fileName))))) {

                var xStream = Serializer.createXStream();
                // This entry name is checked on load, so a file whose first entry has any other
                // name is rejected.
                output.putNextEntry(new ZipEntry("3t."+ fileName));
                xStream.toXML(localRepositories, output);
            }

        } catch (final IOException e) {
            Logger.error(e, "Failed to write local repositories path to file");
        }
    }

    public void loadRepositories() {
        // Cleared first so a missing or unreadable file leaves an empty list.
        localRepositories.clear();
        if (Files.notExists(Paths.get(repoPath.toString(), fileName))) {
            Logger.info("Local repositories path file does not exist: " + repoPath);
            return;
        }
        try (InputStream inputStream = new BufferedInputStream(Files.newInputStream(Paths.get(repoPath.toString(), fileName)))){
            var xStream = Serializer.createXStream();
            var zipInput = new ZipInputStream(inputStream);
            // An archive with no entries makes getNextEntry return null; that error and a wrong
            // name both end in the catch below.
            if (!zipInput.getNextEntry().getName().equals("3t."+ fileName)) {
                throw new IllegalStateException();
            }
            // Assigns a new list object, so a list fetched earlier through getLocalRepositories no
            // longer reflects the registry.
            localRepositories = (List) xStream.fromXML(zipInput);
        } catch (final Exception e) {
            Logger.error(e, "Failed to load Local repositories path file (unable to load file)");
        }
    }
}
