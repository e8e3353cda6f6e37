/*
 * Edits four behaviour settings held by the BehaviorSettings singleton: three check boxes and a
 * spinner for the query history size. prepareLayout copies the stored values into the widgets,
 * both at creation and on reset. onShow writes the widgets back, so nothing is saved while the
 * user is still editing. Each control is registered with addEntry so that the dialog's search can
 * find it by its text.
 */
package t3.utils.gui.keystore;

import org.apache.commons.math3.util.Pair;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

import t3.utils.gui.panels.SearchablePanel;
import t3.utils.settings.BehaviorSettings;
import t3.utils.swt.GridLayoutBuilder;

/**
 * Behavior preferences: the default query on opening a collection, the warning before destructive
 * commands, the cached sign-in tokens and the length of the query history.
 */
public class BehaviorPanel extends SearchablePanel {

    private Button autoRunButton;
    private Button destructiveWarningButton;
    private Button cacheOidcTokensButton;
    private Spinner historySizeSpinner;

    public BehaviorPanel(Composite parent) {
        super(parent);
    }

    @Override
    protected void createControls(Composite parent) {
        // Two columns: each check box spans both of them, while the history label and its spinner
        // share one row.
        Composite content = createScrolledArea(parent, GridLayoutBuilder.create().numColumns(2).margins(20, 10).spacing(10, 10).build());

        autoRunButton = check(content, "Run the default query when a collection is opened");
        destructiveWarningButton = check(content, "Warn before running destructive commands");
        cacheOidcTokensButton = check(content, "Cache OIDC sign-in tokens");

        Label historyLabel = new Label(content, SWT.NONE);
        historyLabel.setText("Maximum number of queries in the history:");
        historySizeSpinner = new Spinner(content, SWT.BORDER);
        // Arguments: selection 0, minimum 0, maximum 10000, no decimal digits, step 1, page step
        // 10; a stored size outside this range is clamped by the spinner when it is shown.
        historySizeSpinner.setValues(0, 0, 10000, 0, 1, 10);
        // The search entry points at the label, not at the spinner next to it.
        addEntry(() -> new Pair(historyLabel.getText(), historyLabel));

        prepareLayout();
        updateScrollContent();
    }

    /**
     * Builds a check box that spans both grid columns and registers its text for search, so the
     * callers need no separate addEntry.
     */
    private Button check(Composite parent, String text) {
        Button button = new Button(parent, SWT.CHECK);
        button.setText(text);
        button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        addEntry(() -> new Pair(text, button));
        return button;
    }

    @Override
    protected void prepareLayout() {
        // Each widget is set from its own getter, so widget and setting stay paired one to one
        // with the setters in onShow.
        BehaviorSettings settings = BehaviorSettings.getInstance();
        autoRunButton.setSelection(settings.isAutoRunDefaultCollectionQuery());
        destructiveWarningButton.setSelection(settings.isEnableDestructiveCommandWarning());
        cacheOidcTokensButton.setSelection(settings.isEnableCacheOidcTokens());
        historySizeSpinner.setSelection(settings.getMaxQueryHistorySize());
    }

    @Override
    public void reset() {
        prepareLayout();
    }

    @Override
    public void onShow() {
        BehaviorSettings settings = BehaviorSettings.getInstance();
        settings.setAutoRunDefaultCollectionQuery(autoRunButton.getSelection());
        settings.setEnableDestructiveCommandWarning(destructiveWarningButton.getSelection());
        settings.setEnableCacheOidcTokens(cacheOidcTokensButton.getSelection());
        settings.setMaxQueryHistorySize(historySizeSpinner.getSelection());
    }
}
