/*
 * A target for a connection wizard that also carries a file path, and turns the inherited
 * identifier plus that path into a PathOption.
 */
package t3.utils.export.wizard;

import app.utils.PathOption;

public class ConnectionSettingsTarget extends TargetBase {

    final ConnectionWizard wizard;

    String path;

    public ConnectionSettingsTarget(ConnectionWizard w, String connectionName, String database, String collection, boolean readOnly, String path) {
        super(w, connectionName, database, collection, readOnly);
        wizard = w;
        this.path = path;
    }

    @Override
    public PathOption createOption() {
        return new PathOption(identifier, path);
    }
}
