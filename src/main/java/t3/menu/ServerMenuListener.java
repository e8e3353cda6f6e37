package t3.menu;

import java.util.function.Consumer;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * An SWT selection listener that hands the server name given at construction to its consumer each
 * time its menu item is selected.
 */
class ServerMenuListener extends SelectionAdapter {

    final Consumer<String> consumer;
    final String serverName;

    ServerMenuListener(Consumer<String> consumer, String serverName){
        this.consumer = consumer;
        this.serverName = serverName;
    }

    @Override
    public void widgetSelected(SelectionEvent selectionEvent) {
       this.consumer.accept(serverName);
    }
}
