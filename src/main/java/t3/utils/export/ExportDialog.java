/*
 * Builds a JFace dialog that asks how one collection is pasted. It shows a radio button for each
 * ExportTargetMode the ExportMode allows, a name field beside the new-target choice, an _id policy
 * combo beside the append choice, and optional checkboxes for validation rules and for the
 * remaining collections. The caller sets the endpoints, the checkbox label and the starting mode
 * before opening, and createDialogArea builds the widgets from that state. Selection listeners
 * keep mode current and the widgets enabled to match. okPressed copies the widget values into
 * fields that the getters read after the dialog closes.
 */
package t3.utils.export;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import app.utils.connman.MongoServerConnection;

/**
 * Asks how one collection is pasted into a database: into the collection it was dropped on, into
 * a new collection (named here), or replacing the target; for an append, what happens to a
 * document whose _id is taken. Which choices it offers follows the {@link ExportMode}.
 */
public class ExportDialog extends Dialog {

	/**
	 * The combo lists these in this order and okPressed indexes this array by the combo's
	 * selection, so the two must stay aligned; DROP_EXISTING_COLLECTION is not offered here.
	 */
	private static final ExportIdPolicy[] APPEND_POLICIES = {ExportIdPolicy.ABORT, ExportIdPolicy.SKIP,
			ExportIdPolicy.OVERWRITE_EXISTING, ExportIdPolicy.INSERT_WITH_NEW_ID_ON_CLASH,
			ExportIdPolicy.ALWAYS_INSERT_WITH_NEW_ID, ExportIdPolicy.CLEAR_EXISTING_COLLECTION};

	private final String defaultName;
	private final boolean hasMore;
	private final boolean single;
	private final boolean hasValidator;
	private final ExportMode exportMode;
	private String applyToAllLabel = "Apply to all";
	/**
	 * Stays empty, and no From/To label is shown, unless setSourceAndTarget is called before
	 * opening.
	 */
	private String endpoints = "";

	private final Map<ExportTargetMode, Button> modeButtons = new EnumMap<>(ExportTargetMode.class);
	private Text nameText;
	private Combo policyCombo;
	private Button validatorButton;
	private Button applyToAllButton;

	/**
	 * The results: they keep their constructor values on cancel, and targetName and idPolicy also
	 * keep them when another mode was chosen.
	 */
	private ExportTargetMode mode;
	private ExportIdPolicy idPolicy = ExportIdPolicy.ABORT;
	private String targetName;
	private boolean copyValidator;
	private boolean applyToAll;

	public ExportDialog(Shell parent, String defaultName, boolean hasMore, boolean single, boolean hasValidator,
			ExportMode exportMode) {
		super(parent);
		this.defaultName = defaultName;
		this.hasMore = hasMore;
		this.single = single;
		this.hasValidator = hasValidator;
		this.exportMode = exportMode;
		this.targetName = defaultName;
		// The starting choice is one that isOffered accepts: REPLACE_ONLY gives REPLACE_TARGET,
		// DEFAULT gives APPEND, and DUPLICATE and COPY_INTO_SELF give CREATE_NEW_TARGET.
		this.mode = exportMode == ExportMode.REPLACE_ONLY ? ExportTargetMode.REPLACE_TARGET
				: exportMode == ExportMode.DEFAULT ? ExportTargetMode.APPEND : ExportTargetMode.CREATE_NEW_TARGET;
	}

	public void setApplyToAllLabel(String label) {
		this.applyToAllLabel = label;
	}

	public void setSourceAndTarget(MongoServerConnection sourceConnection, String sourceDatabase, String sourceCollection,
			MongoServerConnection targetConnection, String targetDatabase, String targetCollection) {
		// Both connections must be non-null because their names are read.
		this.endpoints = "From: " + sourceDatabase + "." + sourceCollection + " @ " + sourceConnection.getName()
				+ "\nTo: " + targetDatabase + "." + targetCollection + " @ " + targetConnection.getName();
	}

	public void setEndpoints(MongoServerConnection sourceConnection, String sourceDatabase, String sourceCollection,
			MongoServerConnection targetConnection, String targetDatabase, String targetCollection) {
		setSourceAndTarget(sourceConnection, sourceDatabase, sourceCollection, targetConnection, targetDatabase,
				targetCollection);
	}

	/** The choice the dialog opens with. */
	public void setMode(ExportTargetMode mode) {
		// A mode the ExportMode does not offer is ignored, so the opening choice always has a
		// radio button to select.
		if (isOffered(mode)) {
			this.mode = mode;
		}
	}

	private boolean isOffered(ExportTargetMode m) {
		return switch (exportMode) {
			case REPLACE_ONLY -> m == ExportTargetMode.REPLACE_TARGET;
			// The source itself can be neither appended to nor replaced by itself.
			case COPY_INTO_SELF -> m != ExportTargetMode.REPLACE_TARGET && m != ExportTargetMode.APPEND;
			// Same database: a new name or a replacement is possible, but appending is not.
			case DUPLICATE -> m != ExportTargetMode.APPEND;
			case DEFAULT -> true;
		};
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Paste Collection");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite body = new Composite(area, SWT.NONE);
		// Two columns: each radio button on the left, with its name field, policy combo or an
		// empty filler label on the right.
		body.setLayout(new GridLayout(2, false));
		body.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		if (!endpoints.isEmpty()) {
			Label label = new Label(body, SWT.NONE);
			label.setText(endpoints);
			label.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		}
		for (ExportTargetMode m : ExportTargetMode.values()) {
			if (!isOffered(m)) {
				continue;
			}
			Button button = new Button(body, SWT.RADIO);
			button.setText(m.getLabel());
			button.setSelection(m == mode);
			button.addListener(SWT.Selection, e -> {
				// SWT sends Selection both to the radio button being turned off and to the one
				// being turned on; only the one turned on updates mode.
				if (button.getSelection()) {
					mode = m;
					updateEnablement();
				}
			});
			modeButtons.put(m, button);
			if (m == ExportTargetMode.CREATE_NEW_TARGET) {
				nameText = new Text(body, SWT.BORDER);
				nameText.setText(defaultName);
				nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
				nameText.addListener(SWT.Modify, e -> updateEnablement());
			} else if (m == ExportTargetMode.APPEND) {
				policyCombo = new Combo(body, SWT.READ_ONLY);
				policyCombo.setItems(Arrays.stream(APPEND_POLICIES).map(ExportIdPolicy::toLongDescription)
						.toArray(String[]::new));
				// The first entry, ABORT, matches the initial idPolicy.
				policyCombo.select(0);
				policyCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			} else {
				// The filler keeps the two-column grid aligned for modes without a control of
				// their own.
				new Label(body, SWT.NONE);
			}
		}
		if (hasValidator) {
			validatorButton = new Button(body, SWT.CHECK);
			validatorButton.setText("Copy the source's validation rules");
			validatorButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		}
		// The box appears only when more collections follow and the paste is not a single one.
		if (hasMore && !single) {
			applyToAllButton = new Button(body, SWT.CHECK);
			applyToAllButton.setText(applyToAllLabel);
			applyToAllButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		}
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		// Runs here because the OK button only exists once the button bar is built; before then
		// getButton returns null, which updateEnablement tolerates.
		updateEnablement();
	}

	/**
	 * Enables only the control beside the chosen mode. It disables OK while a new target is chosen
	 * with a blank name, e.g. "  ".
	 */
	private void updateEnablement() {
		if (nameText != null) {
			nameText.setEnabled(mode == ExportTargetMode.CREATE_NEW_TARGET);
		}
		if (policyCombo != null) {
			policyCombo.setEnabled(mode == ExportTargetMode.APPEND);
		}
		Button ok = getButton(IDialogConstants.OK_ID);
		if (ok != null) {
			ok.setEnabled(mode != ExportTargetMode.CREATE_NEW_TARGET
					|| (nameText != null && !nameText.getText().trim().isEmpty()));
		}
	}

	@Override
	protected void okPressed() {
		// The widgets are read before super.okPressed closes the dialog and disposes them.
		if (nameText != null && mode == ExportTargetMode.CREATE_NEW_TARGET) {
			targetName = nameText.getText().trim();
		}
		if (policyCombo != null && mode == ExportTargetMode.APPEND) {
			idPolicy = APPEND_POLICIES[policyCombo.getSelectionIndex()];
		}
		copyValidator = validatorButton != null && validatorButton.getSelection();
		applyToAll = applyToAllButton != null && applyToAllButton.getSelection();
		super.okPressed();
	}

	public ExportTargetMode getExportType() {
		return mode;
	}

	public ExportTargetMode getMode() {
		return mode;
	}

	public ExportIdPolicy getExportSettings() {
		return idPolicy;
	}

	public ExportIdPolicy getIdPolicy() {
		return idPolicy;
	}

	public String getTargetName() {
		return targetName;
	}

	/** Whether the validation rules of the source go with the copy. */
	public boolean isActive() {
		return copyValidator;
	}

	/** Whether the answer holds for the remaining collections too. */
	public boolean isSelected() {
		return applyToAll;
	}

	/**
	 * Returns the same value as isSelected and reusesTarget.
	 */
	public boolean isExpanded() {
		return applyToAll;
	}

	public boolean reusesTarget() {
		return applyToAll;
	}
}
