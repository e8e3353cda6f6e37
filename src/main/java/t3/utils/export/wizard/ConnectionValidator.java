/*
 * Supplies validation rules for a connection wizard from its current connection field, which is
 * read on each call. With no connection chosen, the name is null, the validation error asks for a
 * target connection and the read-only lock is false. The source description falls back to an empty
 * string when the wizard has no source configuration.
 */
package t3.utils.export.wizard;

import app.utils.Feature;
import app.utils.PermissionChecker;
import t3.utils.export.ValidationRules;
import t3.utils.export.source.SourceConfiguration;

class ConnectionValidator implements ValidationRules {

    final ConnectionWizard wizard;

    ConnectionValidator(ConnectionWizard w) {
        wizard = w;
    }

    @Override
    public String getSourceDescription() {
        SourceConfiguration configuration = wizard.getSourceConfiguration();
        if (configuration == null) {
            return "";
        }
        return configuration.getDescription();
    }

    @Override
    public String getConnectionName() {
        if (wizard.connection != null) {
            return wizard.connection.getSettings().getName();
        }
        return null;
    }

    @Override
    public String getValidationError() {
        if (wizard.connection == null) {
            return "Select target connection";
        }
        return null;
    }

    @Override
    public boolean isReadOnlyLocked() {
        if (wizard.connection != null) {
            return PermissionChecker.hasFeature(Feature.READ_ONLY_LOCK) && wizard.connection.getSettings().isReadOnly();
        }
        return false;
    }

}
