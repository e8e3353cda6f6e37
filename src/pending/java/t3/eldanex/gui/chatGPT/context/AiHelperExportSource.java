/*
 * Describes the AI Helper's selected source collections to the export code. The connection and
 * database come from the selection's connection or its first collection reference, and the
 * collection names are joined into one string.
 */
package t3.eldanex.gui.chatGPT.context;

import app.utils.Feature;
import app.utils.PermissionChecker;
import t3.utils.export.ExportSourceDescription;
import t3.utils.export.source.CollectionRef;

class AiHelperExportSource implements ExportSourceDescription {
    final SourceCollectionSelection source;

    AiHelperExportSource(SourceCollectionSelection source) {
        this.source = source;
    }

    @Override
    public String getTitle() {
        return "AI Helper Sources";
    }

    @Override
    public String getConnectionName() {
        // Uses the selection's connection name when one is present, else the first collection
        // reference's connection name, and null when there is neither.
        if (source.connection != null) {
            return source.connection.getSettings().getName();
        }
        if (source.collections.isEmpty()) {
            return null;
        }
        return source.collections.get(0).getConnectionName();
    }

    @Override
    public String getDatabaseName() {
        // Only the first collection reference is consulted, so a selection spanning several
        // databases reports the first one.
        if (source.collections.isEmpty()) {
            return null;
        }
        return source.collections.get(0).getDatabaseName();
    }

    @Override
    public String getCollectionNames() {
        if (source.collections.isEmpty()) {
            return null;
        }
        final var databaseRef = new StringBuilder();
        // The flag turns true after the first name, so separators go only between names: users and
        // orders give "users, orders".
        boolean firstCollection = false;
        for (CollectionRef ref : source.collections) {
            if (firstCollection) {
                databaseRef.append(", ");
            }
            firstCollection = true;
            databaseRef.append(ref.getCollectionName());
        }
        return databaseRef.toString();
    }

    @Override
    public String getValidationMessage() {
        // A selection without a connection is reported as invalid even if collection references
        // exist.
        if (source.connection == null) {
            return "Select source collections";
        }
        return null;
    }

    @Override
    public boolean isReadOnlyLocked() {
        // Locked only when the read-only-lock feature is enabled and the connection is set to
        // read-only.
        if (source.connection != null) {
            return PermissionChecker.hasFeature(Feature.READ_ONLY_LOCK)
                    && source.connection.getSettings().isReadOnly();
        }
        return false;
    }
}
