/*
 * Keeps one process-wide map from an executable path string to the set of "--"-prefixed option
 * names parsed from its help output, so MongoTool runs "--help" at most once per path. The single
 * instance is built eagerly and pre-seeded from a bundled resource holding help output for the
 * bundled mongosh, keyed by that mongosh's path. If the resource is missing or unreadable, the
 * error is logged and the cache starts empty. Keys are compared as exact strings, so two spellings
 * of one path are separate entries.
 */
package app.mongo.tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.pmw.tinylog.Logger;

import app.utils.AppPaths;
import t3.utils.resources.Resources;

public class ShellOptionCache {

    private static final ShellOptionCache INSTANCE = new ShellOptionCache();

    private final Map optionsByExecutable;

    private ShellOptionCache() {
        optionsByExecutable = new HashMap<>();

        InputStream inputStream =
                Resources.class.getResourceAsStream("/t3/dataman/mongodb/helpCommandOutputBundledMongosh");
        if (null == inputStream) {
            Logger.error("Failed to access the file with the supported options for the bundled mongosh.");
            return;
        }

        List lines = new ArrayList<>();
        try {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                lines.add(line);
            }
        } catch (UnsupportedEncodingException e) {
            Logger.error("Encountered an unsupported encoding while reading supported options for bundled mongosh.");
            return;
        } catch (IOException e) {
            Logger.error("An IO error occurred while reading supported options for bundled mongosh.");
            return;
        }

        // Parsing goes through the same MongoTool.parseOptions used for live help output, so
        // seeded entries have the same "--name" form as entries loaded at runtime.
        Set options = MongoTool.parseOptions(lines);
        putOptions(AppPaths.getBundledMongoshPath().toString(), options);
    }

    public static ShellOptionCache getInstance() { return INSTANCE; }

    /**
     * Check if the given executable is in the cache.
     *
     * @param executable path to a mongo shell executable.
     * @return boolean indicating whether the cache contains the given executable.
     */
    public boolean hasExecutable(String executable) {
        return optionsByExecutable.containsKey(executable);
    }

    public Set getOptions(String executable) {
        // Returns null for a path that was never stored; MongoTool calls hasExecutable first and
        // fills the entry before reading it.
        return (Set) optionsByExecutable.get(executable);
    }

    public void putOptions(String executable, Set options) {
        optionsByExecutable.put(executable, options);
    }
}
