package t3.utils.gui.keystore;

import org.apache.commons.math3.util.Pair;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

import t3.utils.gui.panels.SearchablePanel;
import t3.utils.settings.AiSettingsChecker;
import t3.utils.swt.GridLayoutBuilder;

/**
 * Background operations preferences: whether closing the program asks first while operations of
 * the task bar (exports, imports, tasks ...) are still running, since closing aborts them.
 */
public class BackgroundOperationsPanel extends SearchablePanel {

    /** Read by the main window when it is closed. */
    public static final String KEY_CONFIRM_EXIT = "confirmExitWithRunningOperations";

    private Button confirmExitButton;

    public BackgroundOperationsPanel(Composite parent) {
        super(parent);
    }

    /**
     * Whether closing the program asks first while background operations are running.
     */
    public static boolean isConfirmExit() {
        // When the setting has never been stored, the default is true, so the program asks before
        // closing.
        return AiSettingsChecker.getInstance().getBoolean(KEY_CONFIRM_EXIT, true);
    }

    @Override
    protected void createControls(Composite parent) {
        Composite content = createScrolledArea(parent, GridLayoutBuilder.create().margins(20, 10).spacing(0, 10).build());

        confirmExitButton = new Button(content, SWT.CHECK);
        confirmExitButton.setText("Ask before exiting while operations are running in the background");
        // The search entry pairs the check box text with the check box itself, so a search hit
        // points at the control.
        addEntry(() -> new Pair(confirmExitButton.getText(), confirmExitButton));

        prepareLayout();
        updateScrollContent();
    }

    @Override
    protected void prepareLayout() {
        // The check box is loaded from the stored setting, so an edit that has not been stored is
        // replaced.
        confirmExitButton.setSelection(isConfirmExit());
    }

    @Override
    public void reset() {
        // Reset only reloads the stored value; it writes nothing.
        prepareLayout();
    }

    @Override
    public void onShow() {
        // Writes the check box state into the setting; until this runs, toggling the box changes
        // nothing stored.
        AiSettingsChecker.getInstance().putBoolean(KEY_CONFIRM_EXIT, confirmExitButton.getSelection());
    }
}
