package t3.utils.gui.connection;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import app.utils.connman.ConnectionDescriptor;
import app.veltavio.SqlFormat;
import t3.veltavio.model.SqlConnection;

/**
 * The SQL connection editor: the name of a saved SQL connection, the kind of server, its host,
 * port and database, and the user and password it signs in with. OK writes the changes into the
 * edited connection; Cancel leaves it as it was.
 */
public class SqlConnectionDialog extends AutoSizedDialog {

	private final SqlConnection connection;
	private final List<ConnectionDescriptor> nodes;

	private Text nameText;
	private Combo formatCombo;
	private Text hostText;
	private Text portText;
	private Text databaseText;
	private Text userText;
	private Text passwordText;
	private Label errorLabel;

	/**
	 * @param connection the connection to change (a new one is not yet in the store)
	 * @param nodes      the saved entries, for a free default name
	 */
	public SqlConnectionDialog(Shell shell, SqlConnection connection, List<ConnectionDescriptor> nodes) {
		super(shell);
		this.connection = connection;
		this.nodes = nodes;
		setTitle(StringUtils.isBlank(connection.getName()) ? "New SQL Connection" : "Edit SQL Connection - " + connection.getName());
		setBoundsKey("sqlConnectionDialog");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite fields = new Composite(area, SWT.NONE);
		fields.setLayout(new GridLayout(2, false));
		fields.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		nameText = field(fields, "Name:", SWT.BORDER);
		nameText.setText(StringUtils.defaultIfBlank(connection.getName(), freeName()));
		new Label(fields, SWT.NONE).setText("Server type:");
		formatCombo = new Combo(fields, SWT.READ_ONLY);
		formatCombo.setItems(Arrays.stream(SqlFormat.values()).map(Enum::name).toArray(String[]::new));
		formatCombo.select(connection.getSqlFormat().ordinal());
		hostText = field(fields, "Host:", SWT.BORDER);
		hostText.setText(StringUtils.defaultString(connection.getHost()));
		portText = field(fields, "Port:", SWT.BORDER);
		portText.setMessage("the server type's default");
		// A port equal to the server type's default is left blank, so the hint text shows.
		if (connection.getPort() != connection.getSqlFormat().getDefaultPort()) {
			portText.setText(String.valueOf(connection.getPort()));
		}
		databaseText = field(fields, "Database:", SWT.BORDER);
		databaseText.setText(StringUtils.defaultString(connection.getDatabase()));
		userText = field(fields, "User name:", SWT.BORDER);
		userText.setText(StringUtils.defaultString(connection.getUserName()));
		passwordText = field(fields, "Password:", SWT.BORDER | SWT.PASSWORD);
		passwordText.setText(connection.hasUserPassword() ? connection.getUserPassword().getPlainText() : "");

		errorLabel = new Label(area, SWT.WRAP);
		errorLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return area;
	}

	private static Text field(Composite parent, String label, int style) {
		new Label(parent, SWT.NONE).setText(label);
		Text text = new Text(parent, style);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.widthHint = 300;
		text.setLayoutData(data);
		return text;
	}

	/** "New SQL Connection", numbered when that name is taken. */
	private String freeName() {
		String name = "New SQL Connection";
		int n = 1;
		while (isTaken(name)) {
			// The pre-increment makes the first numbered name "New SQL Connection (2)".
			name = "New SQL Connection (" + ++n + ")";
		}
		return name;
	}

	private boolean isTaken(String name) {
		// Null nodes means no name is taken. Folders are skipped, and names compare without regard
		// to case.
		return nodes != null && nodes.stream().anyMatch(node -> !node.isFolder() && name.equalsIgnoreCase(node.getName()));
	}

	/** Writes the fields into the connection; a port that is not a number keeps the dialog open. */
	@Override
	protected void okPressed() {
		int port;
		try {
			// A blank port is stored as 0. Any parsable integer is accepted, negative ones
			// included.
			port = portText.getText().isBlank() ? 0 : Integer.parseInt(portText.getText().trim());
		} catch (NumberFormatException e) {
			// Nothing has been written yet, so the connection is unchanged while the dialog stays
			// open.
			errorLabel.setText("The port is not a number: " + portText.getText().trim());
			errorLabel.getParent().layout();
			return;
		}
		// Fields are written straight into the given object, and only after the port parsed.
		connection.setName(StringUtils.defaultIfBlank(nameText.getText().trim(), freeName()));
		// The index is never -1 here: an item was selected at creation, and a read-only combo
		// cannot be cleared.
		connection.setSqlFormat(SqlFormat.values()[formatCombo.getSelectionIndex()]);
		connection.setHost(hostText.getText().trim());
		connection.setPort(port);
		connection.setDatabase(databaseText.getText().trim());
		connection.setUserName(userText.getText().trim());
		// The flag is true for any text, empty included.
		connection.setPassword(passwordText.getText().toCharArray(), true);
		super.okPressed();
	}
}
