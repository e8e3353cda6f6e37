/*
 * Selection listener that logs a validator-open telemetry event tagged with the builder's
 * sourceLabel, then asks the window's tree helper to edit the validator.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.logging.TelemetryReporter;

class OpenValidatorAction extends SelectionAdapter {
    final CollectionMenuBuilder window;

    OpenValidatorAction(CollectionMenuBuilder host) {
        window = host;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        TelemetryReporter.INSTANCE.logValidatorOpen(window.sourceLabel);
        window.appWindow.getTreeHelper().editValidator();
    }
}
