/*
 * Fills a two-tab dialog from a ConnectionSettings, rebuilding its connection string through
 * UriBuilder and showing the SSH fields separately. On OK, the string is parsed back into a fresh
 * settings object. That object then takes the original's id, parent, times and the name and SSH
 * field values, and is copied into the edited connection. A string that cannot be parsed shows an
 * error under the tabs and keeps the dialog open. The saved entries are used only to pick a
 * default name that no non-folder entry has.
 */
package t3.utils.gui.connection;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

import app.utils.connman.AuthMode;
import app.utils.connman.ConnectionDescriptor;
import app.utils.connman.ConnectionSettings;
import app.utils.connman.ConnectionUtils;
import app.utils.connman.UriBuilder;

/**
 * The connection editor: the name of a saved MongoDB connection, its connection string (servers,
 * replica set, TLS, user, password, authentication options) and, on the SSH tab, the SSH tunnel it
 * is reached through. OK writes the changes into the edited connection; Cancel leaves it as it was.
 */
public class ConnectionDialog extends AutoSizedDialog {

	/**
	 * Updated in place only by a successful OK; Cancel or a parse failure leaves it unchanged.
	 */
	private final ConnectionSettings connection;
	/**
	 * May be null, in which case isTaken treats every name as free.
	 */
	private final List<ConnectionDescriptor> nodes;

	private Text nameText;
	private Text uriText;
	private Button sshButton;
	private Text sshHostText;
	private Text sshPortText;
	private Text sshUserText;
	private Button sshPasswordButton;
	private Text sshPasswordText;
	private Text sshKeyText;
	private Text sshPassphraseText;
	/**
	 * Created in createDialogArea and written only by okPressed.
	 */
	private Label errorLabel;

	/**
	 * @param connection the connection to change (a new one is not yet in the store)
	 * @param nodes      the saved entries, for a free default name
	 */
	public ConnectionDialog(Shell shell, ConnectionSettings connection, List<ConnectionDescriptor> nodes) {
		super(shell);
		this.connection = connection;
		this.nodes = nodes;
		setTitle(StringUtils.isBlank(connection.getName()) ? "New Connection" : "Edit Connection - " + connection.getName());
		setBoundsKey("connectionDialog");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		TabFolder tabs = new TabFolder(area, SWT.TOP);
		tabs.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Composite server = tab(tabs, "Server");
		nameText = field(server, "Name:", SWT.BORDER);
		// A blank saved name is replaced by a free default.
		nameText.setText(StringUtils.defaultIfBlank(connection.getName(), freeName()));
		uriText = field(server, "Connection string:", SWT.BORDER | SWT.MULTI | SWT.WRAP);
		((GridData) uriText.getLayoutData()).heightHint = 60;
		uriText.setText(UriBuilder.build(connection, null, true, true, true, true));

		Composite ssh = tab(tabs, "SSH");
		sshButton = new Button(ssh, SWT.CHECK);
		sshButton.setText("Use SSH tunnel");
		sshButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		sshButton.setSelection(connection.isSshEnabled());
		sshHostText = field(ssh, "SSH address:", SWT.BORDER);
		sshHostText.setText(StringUtils.defaultString(connection.getSshHost()));
		sshPortText = field(ssh, "SSH port:", SWT.BORDER);
		// A port of 0 or less is shown as 22.
		sshPortText.setText(String.valueOf(connection.getSshPort() > 0 ? connection.getSshPort() : 22));
		sshUserText = field(ssh, "SSH user name:", SWT.BORDER);
		sshUserText.setText(StringUtils.defaultString(connection.getSshUserName()));
		sshPasswordButton = new Button(ssh, SWT.CHECK);
		sshPasswordButton.setText("Sign in with password (else with private key)");
		sshPasswordButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		// The password box is ticked for every mode other than private key.
		sshPasswordButton.setSelection(connection.getSshAuthMode() != AuthMode.SSH_PRIVATE_KEY);
		sshPasswordText = field(ssh, "SSH password:", SWT.BORDER | SWT.PASSWORD);
		sshPasswordText.setText(connection.getSshPassword().isSet() ? connection.getSshPassword().getPlainText() : "");
		sshKeyText = field(ssh, "Private key file:", SWT.BORDER);
		sshKeyText.setText(StringUtils.defaultString(connection.getSshPrivateKeyPath()));
		sshPassphraseText = field(ssh, "Passphrase:", SWT.BORDER | SWT.PASSWORD);
		sshPassphraseText.setText(connection.getSshPrivateKeyPassword().isSet() ? connection.getSshPrivateKeyPassword().getPlainText() : "");

		errorLabel = new Label(area, SWT.WRAP);
		errorLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return area;
	}

	private static Composite tab(TabFolder tabs, String title) {
		Composite page = new Composite(tabs, SWT.NONE);
		page.setLayout(new GridLayout(2, false));
		TabItem item = new TabItem(tabs, SWT.NONE);
		item.setText(title);
		item.setControl(page);
		return page;
	}

	/**
	 * Each call adds a label and a Text, filling one row of the two-column grid.
	 */
	private static Text field(Composite parent, String label, int style) {
		new Label(parent, SWT.NONE).setText(label);
		Text text = new Text(parent, style);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.widthHint = 400;
		text.setLayoutData(data);
		return text;
	}

	/** "New Connection", numbered when that name is taken. */
	private String freeName() {
		String name = "New Connection";
		int n = 1;
		// Numbering starts at 2 because of the pre-increment. If "New Connection" and "New
		// Connection (2)" are taken, the loop yields "New Connection (3)". The check ignores case
		// and folders.
		while (isTaken(name)) {
			name = "New Connection (" + ++n + ")";
		}
		return name;
	}

	private boolean isTaken(String name) {
		return nodes != null && nodes.stream().anyMatch(node -> !node.isFolder() && name.equalsIgnoreCase(node.getName()));
	}

	/** Writes the fields into the connection; a connection string that cannot be read keeps the dialog open. */
	@Override
	protected void okPressed() {
		ConnectionSettings edited;
		try {
			// Only an IllegalArgumentException is turned into the inline error; other exceptions
			// pass out of okPressed.
			edited = ConnectionUtils.fromUri(uriText.getText());
		} catch (IllegalArgumentException e) {
			errorLabel.setText("The connection string is not valid: " + e.getMessage());
			// The wrapping label needs a relayout to show a message longer than its earlier text.
			errorLabel.getParent().layout();
			return;
		}
		// The parsed object has only what the string holds, so identity, folder and times come
		// from the original.
		edited.setId(connection.getId());
		edited.setParentId(connection.getParentId());
		edited.setCreationTime(connection.getCreationTime());
		edited.setLastAccessed(connection.getLastAccessed());
		// Clearing the name falls back to a free default, as when the dialog opens.
		edited.setName(StringUtils.defaultIfBlank(nameText.getText().trim(), freeName()));
		edited.setSshEnabled(sshButton.getSelection());
		edited.setSshHost(sshHostText.getText().trim());
		edited.setSshPort(sshPortText.getText().trim());
		edited.setSshUserName(sshUserText.getText().trim());
		edited.setSshAuthMode(sshPasswordButton.getSelection() ? AuthMode.SSH_USER_AND_PASSWORD : AuthMode.SSH_PRIVATE_KEY);
		// The SSH password is passed with true even when empty, while the passphrase is passed
		// with true only when non-empty.
		edited.setSshPassword(sshPasswordText.getText().toCharArray(), true);
		edited.setSshPrivateKeyPath(sshKeyText.getText().trim());
		edited.setSshPrivateKeyPassword(sshPassphraseText.getText().toCharArray(), !sshPassphraseText.getText().isEmpty());
		// Copying into the original lets code holding that object see the changes.
		connection.copyFrom(edited, true);
		// Reached only after parsing succeeds; the superclass closes the dialog with OK.
		super.okPressed();
	}
}
