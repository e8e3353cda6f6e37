/*
 * Builds a two-column grid of labelled inputs for the IntelliShell options: two read-only combos,
 * two spinners and two check boxes that span both columns. The getters and setters read and write
 * the widgets directly and hold no other state, so a caller fills them from the saved preferences
 * and reads them back. The combos map to enums by position: each selection index is used as an
 * ordinal.
 */
package t3.utils.connman.intellishell;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

import t3.utils.settings.view.AiViewType;
import t3.utils.swt.GridLayoutBuilder;

/**
 * The IntelliShell options: the view results open in, where they are laid out, the length of the
 * command history, the shell timeout, running the default query and query assist.
 */
public class IntelliShellPreferencesComposite extends Composite {

	/** Where the results of an IntelliShell tab are shown. */
	public enum ResultLayout {
		BELOW_EDITOR("Below the editor"),
		BESIDE_EDITOR("Beside the editor");

		private final String text;

		ResultLayout(String text) {
			this.text = text;
		}

		public String getText() {
			return text;
		}
	}

	/**
	 * The order must match AiViewType, because getDisplayMode indexes AiViewType.values() by the
	 * selected row and setDisplayMode selects the row at the mode's ordinal.
	 */
	private static final String[] VIEW_NAMES = { "Tree View", "Table View", "JSON View" };

	private final Combo displayModeCombo;
	private final Combo resultLayoutCombo;
	private final Spinner historySpinner;
	private final Spinner timeoutSpinner;
	private final Button showTabOnRunButton;
	private final Button queryAssistButton;

	public IntelliShellPreferencesComposite(Composite parent) {
		super(parent, SWT.NONE);
		setLayout(GridLayoutBuilder.create().numColumns(2).margins(5, 5).spacing(10, 8).build());
		setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		new Label(this, SWT.NONE).setText("Show results in:");
		displayModeCombo = new Combo(this, SWT.READ_ONLY);
		displayModeCombo.setItems(VIEW_NAMES);

		new Label(this, SWT.NONE).setText("Result tabs:");
		resultLayoutCombo = new Combo(this, SWT.READ_ONLY);
		// Items are added in enum order, so row index and ResultLayout ordinal agree.
		for (ResultLayout layout : ResultLayout.values()) {
			resultLayoutCombo.add(layout.getText());
		}

		new Label(this, SWT.NONE).setText("Commands kept in the history:");
		historySpinner = new Spinner(this, SWT.BORDER);
		// SWT setValues takes selection, minimum, maximum, decimal digits, increment and page
		// increment: it starts at 100, ranges from 0 to 10000, and steps by 10 or by 100 per page.
		historySpinner.setValues(100, 0, 10000, 0, 10, 100);

		new Label(this, SWT.NONE).setText("Shell timeout in seconds (0 waits forever):");
		timeoutSpinner = new Spinner(this, SWT.BORDER);
		// It starts at 0, ranges up to 86400 seconds, and steps by 10 or by 60 per page.
		timeoutSpinner.setValues(0, 0, 86400, 0, 10, 60);

		showTabOnRunButton = new Button(this, SWT.CHECK);
		showTabOnRunButton.setText("Run the default query when an IntelliShell tab opens");
		// A span of two columns puts the check box on a row of its own with no label beside it.
		showTabOnRunButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		queryAssistButton = new Button(this, SWT.CHECK);
		queryAssistButton.setText("Enable query assist in new IntelliShell tabs");
		queryAssistButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
	}

	public AiViewType getDisplayMode() {
		// getSelectionIndex returns -1 when nothing is selected, and Math.max turns that into the
		// first view type.
		return AiViewType.values()[Math.max(0, displayModeCombo.getSelectionIndex())];
	}

	public void setDisplayMode(AiViewType mode) {
		displayModeCombo.select(mode.ordinal());
	}

	public ResultLayout getResultLayout() {
		// As with the display mode, no selection falls back to the first layout, BELOW_EDITOR.
		return ResultLayout.values()[Math.max(0, resultLayoutCombo.getSelectionIndex())];
	}

	public void setResultLayout(ResultLayout layout) {
		resultLayoutCombo.select(layout.ordinal());
	}

	public int getHistoryLimit() {
		return historySpinner.getSelection();
	}

	public void setHistoryLimit(int limit) {
		historySpinner.setSelection(limit);
	}

	public int getShellTimeout() {
		return timeoutSpinner.getSelection();
	}

	public void setShellTimeout(int seconds) {
		timeoutSpinner.setSelection(seconds);
	}

	public Boolean getShowTabOnRun() {
		return showTabOnRunButton.getSelection();
	}

	public void setShowTabOnRun(Boolean showTabOnRun) {
		// A null preference counts as checked, so a setting that was never stored shows as
		// enabled.
		showTabOnRunButton.setSelection(showTabOnRun == null || showTabOnRun);
	}

	public boolean isQueryAssistEnabled() {
		return queryAssistButton.getSelection();
	}

	public void setQueryAssistEnabled(boolean enabled) {
		queryAssistButton.setSelection(enabled);
	}
}
