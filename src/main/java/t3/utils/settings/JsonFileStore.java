package t3.utils.settings;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.pmw.tinylog.Logger;

/**
 * JSON file-based implementation of SettingsBackend.
 * Provides thread-safe read/write access to a JSON file using ReentrantReadWriteLock.
 * 
 */
public class JsonFileStore implements SettingsBackend {

    private final Path filePath;
    /**
     * serializeNulls keeps explicit null settings in the written file.
     */
    private final Gson gson = new GsonBuilder().serializeNulls().create();
    /**
     * This lock only coordinates callers of this instance. Another store on the same path is not
     * covered.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Creates a new JsonFileStore that operates on the specified file path.
     * 
     * @param filePath Path to the JSON file
     */
    public JsonFileStore(Path filePath) {
        this.filePath = filePath;
    }

    /**
     * Reads the entire JSON file into a JsonObject.
     * 
     * @return The entire properties object, or empty JsonObject if file doesn't exist or can't be parsed
     */
    private JsonObject readJson() {
        try {
            // A missing file reads as empty. The first putSection creates it.
            if (!Files.exists(filePath)) {
                return new JsonObject();
            }
            String content = Files.readString(filePath);
            // getAsJsonObject throws IllegalStateException for a non-object top level such as
            // "[]". An empty file parses to JSON null and throws the same way.
            return JsonParser.parseString(content).getAsJsonObject();
        } catch (IOException | IllegalStateException | JsonSyntaxException e) {
            // A read or parse failure is logged and treated as an empty object.
            Logger.error(e);
            return new JsonObject();
        }
    }

    /**
     * Writes the entire JsonObject to the JSON file.
     * 
     * @param json Entire properties object to write
     * @throws IOException if the file cannot be written
     */
    private void writeJson(JsonObject json) throws IOException {
        String jsonString = gson.toJson(json);
        // Without open options, writeString creates the file or truncates it.
        Files.writeString(filePath, jsonString);
    }

    /**
     * Gets an entire section's data.
     * Reads under the read lock.
     * 
     * @param sectionName The section name
     * @return The section's JsonObject, or empty JsonObject if not found
     */
    @Override
    public JsonObject getSection(String sectionName) {
        // Concurrent getSection calls may overlap, but none overlaps a putSection.
        lock.readLock().lock();
        try {
            JsonObject json = readJson();
            if (json.has(sectionName)) {
                // If the section exists but is not an object, getAsJsonObject throws, and that
                // exception is not caught here.
                return json.get(sectionName).getAsJsonObject();
            }
            // Each call returns a freshly parsed object, so callers may mutate it without
            // affecting the file.
            return new JsonObject();
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Puts an entire section's data.
     * Writes under the exclusive write lock.
     * 
     * @param sectionName The section name
     * @param sectionData The section data to store
     */
    @Override
    public void putSection(String sectionName, JsonObject sectionData) {
        // The write lock covers the read, merge and write together. Concurrent putSection calls on
        // this instance therefore cannot drop each other's sections.
        lock.writeLock().lock();
        try {
            JsonObject json = readJson();
            // The section is replaced whole, while other sections keep their contents.
            json.add(sectionName, sectionData);
            writeJson(json);
        } catch (IOException e) {
            // Write failures are logged but not rethrown, so callers cannot detect them.
            Logger.error(e);
        } finally {
            lock.writeLock().unlock();
        }
    }
}
