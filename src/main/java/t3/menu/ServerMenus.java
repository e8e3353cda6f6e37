/*
 * Builds an SWT drop-down of the configured remote-tools endpoints read from AccessSettings. Each
 * item passes its endpoint string to the supplied consumer. canUseRemoteTools requires both the
 * feature flag and the stored remote-tools setting.
 */
package t3.menu;

import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import app.session.accessmanager.AccessSettings;
import app.utils.FeatureFlag;

public class ServerMenus {

    public static void attachServerMenu(MenuItem menuItem, Consumer<String> serverListener){
        final Menu menu = new Menu(menuItem);
        menuItem.setMenu(menu);

        populateServerMenu(menu, serverListener);
    }

    public static void populateServerMenu(Menu menu,Consumer<String> serverListener){
        // Disposing the existing items first lets this method be called again to rebuild the menu
        // after the endpoints change.
        for (MenuItem item : menu.getItems()) {
            item.dispose();
        }

        final Set<String> endpoints = AccessSettings.getInstance().getRemoteToolsEndpoints();

        // With no endpoints the menu still gets one disabled placeholder item, so it never opens
        // empty.
        if(endpoints.isEmpty()){
            MenuItem item = new MenuItem(menu, SWT.PUSH);
            item.setText("No Acme Lens servers configured");
            item.setEnabled(false);
            return;
        }

        // Items follow the iteration order of the returned set.
        for (String endpoint : endpoints) {
            MenuItem item = new MenuItem(menu, SWT.PUSH);
            item.setText(endpoint);
            item.addSelectionListener(new ServerMenuListener(serverListener, endpoint));
        }

    }

    public static boolean isToolsIntegrationAvailable() {
        return FeatureFlag.TOOLS_INTEGRATION.isEnabled();
    }

    public static boolean isRemoteToolsEnabled() {
        return AccessSettings.getInstance().isRemoteToolsEnabled();
    }

    public static boolean canUseRemoteTools() {
        return isToolsIntegrationAvailable() && isRemoteToolsEnabled();
    }
}
