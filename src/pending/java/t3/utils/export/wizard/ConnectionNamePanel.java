/*
 * Connection panel tied to a connection page, which formats a connection's name from the given
 * name alone.
 */
package t3.utils.export.wizard;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.widgets.Composite;

import t3.utils.export.connection.ConnectionPanelBase;
import t3.utils.export.connection.ConnectionSettings;

class ConnectionNamePanel extends ConnectionPanelBase {

    final ConnectionPage page;

    ConnectionNamePanel(ConnectionPage page, Composite parent, ConnectionSettings settings, String name, String message) {
        super(parent, settings, name, message);
        this.page = page;
    }

    @Override
    public String formatName(String name, String host, String alias) {
        String connectionName = name;
        if (StringUtils.isBlank(connectionName)) {
            connectionName = "(unnamed connection)";
        }
        return connectionName;
    }

}
