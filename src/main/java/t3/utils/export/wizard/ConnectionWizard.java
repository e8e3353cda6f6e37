package t3.utils.export.wizard;

import java.util.UUID;

import app.utils.connman.MongoConnectionManager;
import app.utils.connman.ConnectionSettings;
import t3.utils.connman.wrapper.ConnectionFactory;
import t3.utils.connman.wrapper.ConnectionWrapper;
import t3.utils.export.ValidationRules;
import t3.utils.export.source.SourceConfiguration;

/**
 * The target of a restore (BSON import): a connection only, the dump names its databases and
 * collections. Its rules are checked by a {@link ConnectionValidator}.
 */
class ConnectionWizard {

    private final ImportPanel panel;
    final ValidationRules validator = new ConnectionValidator(this);
    /** The target connection (nothing is opened until it is used); null until one is chosen. */
    ConnectionWrapper connection;

    ConnectionWizard(ImportPanel panel) {
        this.panel = panel;
    }

    void setConnection(UUID id) {
        // A null id, or one with no saved connection, both leave connection null.
        ConnectionSettings settings = id == null ? null : MongoConnectionManager.getInstance().findConnection(id);
        connection = settings == null ? null : ConnectionFactory.wrap(settings);
    }

    /** What is restored: the dump folder or archive. */
    SourceConfiguration getSourceConfiguration() {
        String path = panel.toSpec().getSourcePath();
        // A missing or blank path gives null. The path is captured now, so the configuration does
        // not follow later edits to the panel.
        return path == null || path.isBlank() ? null : () -> path;
    }

    /** Null when the target connection is chosen and may be written to. */
    String getValidationError() {
        String error = validator.getValidationError();
        // Read-only is checked only after the other rules pass. The message names the connection,
        // e.g. "The target connection X is read-only".
        if (error == null && validator.isReadOnlyLocked()) {
            error = "The target connection " + validator.getConnectionName() + " is read-only";
        }
        return error;
    }
}
