package t3.utils.gui.dialogs;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.pmw.tinylog.Logger;

import app.utils.connman.Connection2;

/**
 * Asks for one or more collections of a database: the collections are listed, a text above the list
 * narrows them down by name, and OK is enabled once one is chosen.
 */
public class InputDialog extends Dialog {

	private final Connection2 connection;
	private final String databaseName;
	private final String title;
	private final String message;
	private final boolean multiSelect;
	private final java.util.List<String> collections = new ArrayList<>();
	private final java.util.List<String> selectedNames = new ArrayList<>();
	private List list;

	public InputDialog(Shell parent, Connection2 connection, String databaseName, String title, String message,
			boolean multiSelect) {
		super(parent);
		this.connection = connection;
		this.databaseName = databaseName;
		this.title = title;
		this.message = message;
		this.multiSelect = multiSelect;
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(new GridLayout(1, false));
		new Label(area, SWT.WRAP).setText(message);
		Text filter = new Text(area, SWT.BORDER | SWT.SEARCH | SWT.ICON_CANCEL);
		filter.setMessage("Filter");
		filter.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		list = new List(area, SWT.BORDER | SWT.V_SCROLL | (multiSelect ? SWT.MULTI : SWT.SINGLE));
		GridData listData = new GridData(SWT.FILL, SWT.FILL, true, true);
		listData.widthHint = 360;
		listData.heightHint = 260;
		list.setLayoutData(listData);
		try {
			collections.addAll(connection.getCollectionNames(databaseName));
		} catch (RuntimeException e) {
			Logger.warn(e, "Could not list the collections of {}", databaseName);
		}
		show("");
		filter.addModifyListener(e -> show(filter.getText()));
		list.addListener(SWT.Selection, e -> updateOk());
		list.addListener(SWT.DefaultSelection, e -> {
			if (list.getSelectionCount() > 0) {
				okPressed();
			}
		});
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		updateOk();
	}

	private void show(String filter) {
		String lower = filter.trim().toLowerCase();
		list.setItems(collections.stream().filter(c -> c.toLowerCase().contains(lower)).toArray(String[]::new));
		updateOk();
	}

	private void updateOk() {
		if (getButton(IDialogConstants.OK_ID) != null) {
			getButton(IDialogConstants.OK_ID).setEnabled(list.getSelectionCount() > 0);
		}
	}

	@Override
	protected void okPressed() {
		selectedNames.clear();
		selectedNames.addAll(Arrays.asList(list.getSelection()));
		super.okPressed();
	}

	/** The collections chosen, in list order; empty when the dialog was cancelled. */
	public java.util.List<String> getSelectedNames() {
		return selectedNames;
	}
}
