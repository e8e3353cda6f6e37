/*
 * Shows a check box for update notifications and a button that brings back dialogs that were
 * suppressed with "Don't show this message again". createControls builds both rows in a
 * single-column grid and registers them as search entries; prepareLayout loads the check box from
 * AiSettingsChecker, and onShow writes it back under KEY_NOTIFY_ABOUT_UPDATES. The button's action
 * lives in ResetDialogsListener, which receives this panel.
 */
package t3.utils.gui.keystore;

import org.apache.commons.math3.util.Pair;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.gui.panels.SearchablePanel;
import t3.utils.settings.AiSettingsChecker;
import t3.utils.swt.GridLayoutBuilder;

/**
 * Notification preferences: whether to be told of available updates, and bringing back every
 * dialog and warning that was told not to show again.
 */
public class NotificationsPanel extends SearchablePanel {

    private static final String KEY_NOTIFY_ABOUT_UPDATES = "notifyAboutUpdates";

    private Button notifyUpdatesButton;

    public NotificationsPanel(Composite parent) {
        super(parent);
    }

    @Override
    protected void createControls(Composite parent) {
        Composite content = createScrolledArea(parent, GridLayoutBuilder.create().margins(20, 10).spacing(0, 10).build());

        notifyUpdatesButton = new Button(content, SWT.CHECK);
        notifyUpdatesButton.setText("Notify me when an update is available");
        addEntry(() -> new Pair(notifyUpdatesButton.getText(), notifyUpdatesButton));

        Label resetLabel = new Label(content, SWT.WRAP);
        resetLabel.setText("Dialogs and warnings with \"Don't show this message again\":");
        Button resetButton = new Button(content, SWT.PUSH);
        // The doubled ampersand shows a single literal & on the button, because SWT treats a lone
        // & as a mnemonic marker; the search words on the next entry use a plain &.
        resetButton.setText("Reset Dialogs && Warnings");
        resetButton.addSelectionListener(new ResetDialogsListener(this));
        addEntry(() -> new Pair("Reset Dialogs & Warnings", resetButton));

        prepareLayout();
        updateScrollContent();
    }

    @Override
    protected void prepareLayout() {
        notifyUpdatesButton.setSelection(AiSettingsChecker.getInstance().isNotifyAboutUpdates());
    }

    @Override
    public void reset() {
        prepareLayout();
    }

    @Override
    public void onShow() {
        // Only the check box is written here.
        AiSettingsChecker.getInstance().putBoolean(KEY_NOTIFY_ABOUT_UPDATES, notifyUpdatesButton.getSelection());
    }
}
