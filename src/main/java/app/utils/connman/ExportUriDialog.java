/*
 * Shows the connection string of one connection in a read-only text field, with a checkbox that
 * adds the password and a default Copy button. setConnection and setStore have to be called before
 * the dialog opens, because createDialogArea and updateUri read them then. updateUri builds the
 * text once when the area is created and again on each toggle of the checkbox. The Copy button's
 * listener is given the dialog itself and reaches connection and uriText through their
 * package-private fields.
 */
package app.utils.connman;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.utils.gui.connection.AutoSizedDialog;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * "To URI": shows a connection as a MongoDB connection string, with or without its password, to
 * copy to the clipboard.
 */
public class ExportUriDialog extends AutoSizedDialog {

	/**
	 * A custom id placed above CLIENT_ID, so it cannot clash with the standard button ids of
	 * JFace.
	 */
	private static final int COPY_ID = IDialogConstants.CLIENT_ID + 1;

	/** Whether the dialog was opened from the open connections tree (else: the Connection Manager). */
	private final boolean fromTree;
	ConnectionDescriptor connection;
	private ConnectionStore store;
	Text uriText;
	private Button passwordButton;

	public ExportUriDialog(Shell parent, boolean fromTree) {
		super(parent);
		this.fromTree = fromTree;
		setTitle("Export URI");
	}

	public void setConnection(ConnectionDescriptor connection) {
		this.connection = connection;
	}

	public void setStore(ConnectionStore store) {
		this.store = store;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(GridLayoutBuilder.create().margins(10, 10).spacing(8, 8).build());

		Label label = new Label(area, SWT.WRAP);
		// With no connection set, the label ends without a name.
		label.setText((fromTree ? "The connection string of the open connection " : "The connection string of ")
				+ (connection == null ? "" : "\"" + connection.getName() + "\"") + ":");

		uriText = new Text(area, SWT.BORDER | SWT.READ_ONLY | SWT.WRAP | SWT.MULTI);
		uriText.setLayoutData(GridDataBuilder.create().fill(true, true).hint(480, 60).build());

		passwordButton = new Button(area, SWT.CHECK);
		passwordButton.setText("Include password");
		passwordButton.addListener(SWT.Selection, e -> updateUri());

		updateUri();
		return area;
	}

	private void updateUri() {
		// A null connection, or any descriptor that is not ConnectionSettings, gives an empty text
		// and a disabled checkbox.
		if (!(connection instanceof ConnectionSettings settings)) {
			uriText.setText("");
			passwordButton.setEnabled(false);
			return;
		}
		// A connection without authentication has no password to add, so the checkbox is disabled
		// and its state is ignored.
		boolean hasPassword = settings.getAuthMechanism() != AuthMechanism.NONE;
		passwordButton.setEnabled(hasPassword);
		// The lookup passed to the builder finds other connections by id only when the store is a
		// MongoConnectionManager; with any other store it returns null. The fourth argument is the
		// only one that varies: it is true only when there is a password and the box is ticked.
		uriText.setText(UriBuilder.build(settings, id -> store instanceof MongoConnectionManager manager ? manager.findConnection(id) : null,
				true, hasPassword && passwordButton.getSelection(), true, true));
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Copy is the default button, so pressing Enter copies.
		createButton(parent, COPY_ID, "&Copy", true).addSelectionListener(new CopyUriSelectionListener(this));
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CLOSE_LABEL, false);
	}
}
