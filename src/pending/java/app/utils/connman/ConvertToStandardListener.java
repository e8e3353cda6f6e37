/*
 * Handles the "convert to standard" checkbox of the convert dialog. Unchecking only refreshes the
 * dialog. Checking resolves the connection with a progress dialog, and the callback then builds
 * standardSettings: a copy of the connection as a replica set with the STANDARD scheme and one
 * ServerEntry per resolved host. A load-balanced target with neither an SRV name nor hosts cannot
 * be converted, so the checkbox is cleared and disabled.
 */
package app.utils.connman;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.net.HostPort;
import t3.utils.connman.model.ServerEntry;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.gui.connection.ProgressDialogFactory;

/**
 * A listener to the converter checkbox
 */
class ConvertToStandardListener extends SelectionAdapter {

    final ConnectionSettings connection;
    final ConvertDialog dialog;

    ConvertToStandardListener(ConvertDialog dialog, ConnectionSettings connection) {
        this.dialog = dialog;
        this.connection = connection;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        if (!dialog.convertCheck.getSelection()) {
            dialog.refresh();
            return;
        }

        final ConnectionSettings c = connection;

        c.resolve(new ProgressDialogFactory(dialog.getShell()), dialog.connectionInfo, options -> {
            // The checkbox follows the resolved result, so a resolution that comes back disabled
            // unchecks it again.
            dialog.convertCheck.setSelection(options.getEnabled());

            if (options.getEnabled()) {
                List<HostPort> hostPortList = options.getTarget().getHosts();
                boolean isSrvNameEmpty = Strings.isNullOrEmpty(options.getTarget().getSrvName());
                boolean isLoadBalanced = options.getTarget().isLoadBalanced();
                boolean isHostPortListEmpty = hostPortList.isEmpty();

                // All three conditions must hold: a load-balanced target that still lists hosts,
                // or has an SRV name, goes on to conversion.
                if (isLoadBalanced && isSrvNameEmpty && isHostPortListEmpty) {
                    MessageDialogs.showWarning(dialog.getShell(), "Serverless Connection", "This URI is a serverless connection (load balanced) and cannot currently be converted into standard format.");
                    dialog.convertCheck.setSelection(false);
                    // Disabling keeps the user from retrying a conversion that cannot succeed for
                    // this URI.
                    dialog.convertCheck.setEnabled(false);
                    return;
                }

                dialog.standardSettings = new ConnectionSettings(c);
                dialog.standardSettings.setClusterType(ClusterType.REPLICA_SET);
                dialog.standardSettings.setScheme(UriScheme.STANDARD);

                List<ServerEntry> serverList = new ArrayList<>();

                // Each resolved host keeps its port; for example, hosts a:27017 and b:27018 become
                // two ServerEntry items in the same order.
                for (HostPort host : hostPortList) {
                    String hostString = host.getHost();
                    int hostPort = host.getPort();
                    ServerEntry entry = new ServerEntry(hostString, hostPort);
                    serverList.add(entry);
                }

                ServerEntry[] serverArray = new ServerEntry[serverList.size()];
                serverList.toArray(serverArray);
                dialog.standardSettings.setServers(serverArray);
                // The refresh happens only after standardSettings is complete, so the dialog never
                // shows a partly built copy.
                dialog.refresh();
            }
        });

    }
}
