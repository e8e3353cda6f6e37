/*
 * Edits two on/off choices, the automatic update check and anonymous usage data, kept in
 * OnlineSettingsStore rather than AiSettingsChecker. createControls adds both check boxes to a
 * single-column grid, each registered as a search entry under its own text, then prepareLayout
 * loads their states from the store. reset loads them again, discarding unsaved clicks, and onShow
 * writes both back through the store's setters.
 */
package t3.utils.gui.keystore;

import org.apache.commons.math3.util.Pair;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

import t3.utils.gui.panels.SearchablePanel;
import t3.utils.settings.OnlineSettingsStore;
import t3.utils.swt.GridLayoutBuilder;

/**
 * Online preferences: the automatic update check and the anonymous usage data.
 */
public class OnlinePanel extends SearchablePanel {

    private Button checkForUpdatesButton;
    private Button telemetryButton;

    public OnlinePanel(Composite parent) {
        super(parent);
    }

    @Override
    protected void createControls(Composite parent) {
        Composite content = createScrolledArea(parent, GridLayoutBuilder.create().margins(20, 10).spacing(0, 10).build());

        checkForUpdatesButton = new Button(content, SWT.CHECK);
        checkForUpdatesButton.setText("Check for updates automatically");
        addEntry(() -> new Pair(checkForUpdatesButton.getText(), checkForUpdatesButton));

        telemetryButton = new Button(content, SWT.CHECK);
        telemetryButton.setText("Send anonymous usage data to help improve the product");
        addEntry(() -> new Pair(telemetryButton.getText(), telemetryButton));

        // Must follow the creation of both buttons, since it sets their selection.
        prepareLayout();
        updateScrollContent();
    }

    @Override
    protected void prepareLayout() {
        OnlineSettingsStore settings = OnlineSettingsStore.getInstance();
        checkForUpdatesButton.setSelection(settings.isCheckForUpdates());
        telemetryButton.setSelection(settings.isSendAnonymousTelemetryData());
    }

    @Override
    public void reset() {
        prepareLayout();
    }

    /**
     * Saves the choices.
     */
    @Override
    public void onShow() {
        OnlineSettingsStore settings = OnlineSettingsStore.getInstance();
        settings.setCheckForUpdates(checkForUpdatesButton.getSelection());
        settings.setSendAnonymousTelemetryData(telemetryButton.getSelection());
    }
}
