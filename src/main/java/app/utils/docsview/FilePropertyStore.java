/*
 * Keeps one ViewState per query type and id in a property file whose path is resolved from the
 * given name. Subclasses decide the property key, or return none, and parse stored text back into
 * a state. Reads and writes are skipped when no key is given, and each write is saved at once.
 */
package app.utils.docsview;

import java.io.File;
import java.util.Optional;

import app.utils.PathUtils;
import t3.utils.prefs.PropertyStore;

public abstract class FilePropertyStore {
    private final PropertyStore store;

    FilePropertyStore(String propertyFileName) {
        this.store = FilePropertyStore.openStore(PathUtils.resolvePath(propertyFileName).toFile());
    }

    private static PropertyStore openStore(File propertyFile) {
        return PropertyStore.open(1048576, propertyFile);
    }

    public ViewState getProperty(DocsQueryType queryType, Object byId) {
        // Gives null when there is no key or nothing is stored under it. Otherwise the stored text
        // goes through parseValue.
        return (ViewState) this.propertyKey(queryType, byId).map(propertyName -> this.store.getProperty((String) propertyName, null)).map(value -> this.parseValue((String)value)).orElse(null);
    }

    protected abstract Optional propertyKey(DocsQueryType queryType, Object byId);

    public void setProperty(DocsQueryType queryType, Object byId, ViewState value) {
        this.propertyKey(queryType, byId).ifPresent(propertyName -> {
            // An empty state removes the key rather than storing empty text. Either way the store
            // is saved straight after.
            if (value.isEmpty()) {
                this.store.remove((String)propertyName);
            } else {
                this.store.setProperty((String)propertyName, value.asText());
            }
            this.store.save();
        });
    }

    protected abstract ViewState parseValue(String text);
}
