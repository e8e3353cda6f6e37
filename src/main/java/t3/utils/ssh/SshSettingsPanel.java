/*
 * Builds the SSH tab's widgets once, in the constructor, with the detail controls in a four-column
 * grid that the tunnel checkbox enables or disables as a whole. updateEnabled then calls
 * onAuthModeChanged, so only the chosen sign-in's fields stay active. loadSettings copies a
 * SshTunnelConfig into the fields, and getSettings builds a new SshSettings from them. validate
 * and getSettings both read the port through parsePort, so typed port text is judged the same way
 * in both.
 */
package t3.utils.ssh;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import t3.utils.crypto.secret.SecureValue;
import t3.utils.ssh.SshCredentialContainer.AUTH_MODE;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.OpenFileDialog;

/**
 * The SSH tab of the connection dialogs: whether the connection goes through an SSH tunnel, the
 * SSH server, the user and how the user signs in (password, or private key with an optional
 * passphrase).
 */
public abstract class SshSettingsPanel extends Composite {

	/**
	 * The order is the contract: getAuthMode, loadSettings and selectAuthMode all treat index 0 as
	 * PASSWORD and index 1 as PRIVATE_KEY.
	 */
	private static final String[] AUTH_MODE_LABELS = { "Password", "Private Key" };

	protected Button sshEnabledButton;
	protected Composite sshDetailsContainer;
	private Text hostText;
	private Text portText;
	private Text userText;
	private Combo authModeCombo;
	private Text passwordText;
	private Text privateKeyText;
	private Button browseButton;
	private Button usePassphraseButton;
	private Text passphraseText;

	protected SshSettingsPanel(Composite parent) {
		super(parent, SWT.NONE);
		setLayout(GridLayoutBuilder.create().margins(10, 10).spacing(10, 8).build());
		createContents();
		// Must run after createContents, since it walks the container's children; the tunnel
		// checkbox starts unchecked, so every detail control starts disabled.
		updateEnabled(false);
	}

	private void createContents() {
		sshEnabledButton = new Button(this, SWT.CHECK);
		sshEnabledButton.setText("Connect through an SSH tunnel");
		sshEnabledButton.addListener(SWT.Selection, e -> updateEnabled(sshEnabledButton.getSelection()));

		sshDetailsContainer = new Composite(this, SWT.NONE);
		sshDetailsContainer.setLayoutData(GridDataBuilder.create().fill(true, false).build());
		// Each row fills four columns: a label plus a field spanning one or three columns, e.g.
		// host takes 1+1 and port 1+1, and the user row takes 1+3.
		sshDetailsContainer.setLayout(GridLayoutBuilder.create().numColumns(4).margins(0, 0).spacing(8, 8).build());

		hostText = addText("SSH address:", 1);
		portText = addText("Port:", 1);
		// Replaces the filling layout data that addText set, so the port field keeps a 60-pixel
		// width hint instead of stretching.
		portText.setLayoutData(GridDataBuilder.create().hint(60, SWT.DEFAULT).build());
		userText = addText("SSH user name:", 3);

		label("SSH auth mode:");
		authModeCombo = new Combo(sshDetailsContainer, SWT.READ_ONLY);
		authModeCombo.setItems(AUTH_MODE_LABELS);
		// With no selection getAuthMode would still return PASSWORD, but selecting index 0 also
		// shows that choice in the combo.
		authModeCombo.select(0);
		authModeCombo.setLayoutData(GridDataBuilder.create().span(3, 1).build());
		authModeCombo.addListener(SWT.Selection, e -> onAuthModeChanged(getAuthMode()));

		passwordText = addText("SSH password:", 3, SWT.BORDER | SWT.PASSWORD);

		label("Private key:");
		privateKeyText = new Text(sshDetailsContainer, SWT.BORDER);
		privateKeyText.setLayoutData(GridDataBuilder.create().fill(true, false).span(2, 1).build());
		browseButton = new Button(sshDetailsContainer, SWT.PUSH);
		browseButton.setText("Browse...");
		browseButton.addListener(SWT.Selection, e -> {
			java.io.File file = new OpenFileDialog(getShell(), "Select the private key file").open();
			// A null file leaves the current path unchanged.
			if (file != null) {
				privateKeyText.setText(file.getAbsolutePath());
			}
		});

		// An empty filler takes the first column, so the checkbox lines up under the other fields.
		new Label(sshDetailsContainer, SWT.NONE);
		usePassphraseButton = new Button(sshDetailsContainer, SWT.CHECK);
		usePassphraseButton.setText("The key has a passphrase:");
		// The auth mode needs no check here, because onAuthModeChanged disables this checkbox
		// outside private-key sign-in.
		usePassphraseButton.addListener(SWT.Selection, e -> passphraseText.setEnabled(usePassphraseButton.getSelection()
				&& sshEnabledButton.getSelection()));
		passphraseText = new Text(sshDetailsContainer, SWT.BORDER | SWT.PASSWORD);
		passphraseText.setLayoutData(GridDataBuilder.create().fill(true, false).span(2, 1).build());
	}

	private void label(String text) {
		Label label = new Label(sshDetailsContainer, SWT.NONE);
		label.setText(text);
	}

	private Text addText(String label, int span) {
		return addText(label, span, SWT.BORDER);
	}

	private Text addText(String label, int span, int style) {
		label(label);
		Text text = new Text(sshDetailsContainer, style);
		text.setLayoutData(GridDataBuilder.create().fill(true, false).span(span, 1).build());
		return text;
	}

	/** Enables the details while the tunnel is on, and the fields of the chosen sign-in only. */
	protected void updateEnabled(boolean isEnabled) {
		// Labels and fields alike follow the tunnel switch; the auth-mode step below then narrows
		// the fields, or the password and key fields would both be active at once.
		for (Control control : sshDetailsContainer.getChildren()) {
			control.setEnabled(isEnabled);
		}
		if (isEnabled) {
			onAuthModeChanged(getAuthMode());
		}
	}

	/** Shows the fields of the chosen sign-in: the password, or the key file and passphrase. */
	protected void onAuthModeChanged(AUTH_MODE authMode) {
		// Reads the checkbox rather than trusting the caller, so changing the combo while the
		// tunnel is off leaves everything disabled.
		boolean enabled = sshEnabledButton.getSelection();
		boolean key = authMode == AUTH_MODE.PRIVATE_KEY;
		passwordText.setEnabled(enabled && !key);
		privateKeyText.setEnabled(enabled && key);
		browseButton.setEnabled(enabled && key);
		usePassphraseButton.setEnabled(enabled && key);
		passphraseText.setEnabled(enabled && key && usePassphraseButton.getSelection());
	}

	public AUTH_MODE getAuthMode() {
		// Any other index, including -1 when nothing is selected, counts as PASSWORD.
		return authModeCombo.getSelectionIndex() == 1 ? AUTH_MODE.PRIVATE_KEY : AUTH_MODE.PASSWORD;
	}

	public boolean isSshEnabled() {
		// After disposal this returns false without touching the checkbox widget.
		return !isDisposed() && sshEnabledButton.getSelection();
	}

	public void setSshEnabled(boolean enabled) {
		sshEnabledButton.setSelection(enabled);
		updateEnabled(enabled);
	}

	/** Shows the settings in the fields. */
	public void loadSettings(SshTunnelConfig settings) {
		hostText.setText(StringUtils.defaultString(settings.getHost()));
		portText.setText(String.valueOf(settings.getPort()));
		userText.setText(StringUtils.defaultString(settings.getUsername()));
		authModeCombo.select(settings.getAuthMode() == AUTH_MODE.PRIVATE_KEY ? 1 : 0);
		passwordText.setText(settings.getPassword() == null ? "" : settings.getPassword().getPlainText());
		privateKeyText.setText(StringUtils.defaultString(settings.getPrivateKeyPath()));
		usePassphraseButton.setSelection(settings.isUsePrivateKeyPassword());
		passphraseText.setText(settings.getPrivateKeyPassphrase() == null ? "" : settings.getPrivateKeyPassphrase().getPlainText());
		// Kept last: enabling reads the combo and the passphrase checkbox, so both must already
		// hold the loaded values.
		setSshEnabled(settings.isSshEnabled());
	}

	/** The settings the fields show. */
	public SshSettings getSettings() {
		SshSettings settings = new SshSettings();
		settings.setSshEnabled(sshEnabledButton.getSelection());
		// Host and user are trimmed; the password and passphrase are taken as typed, as char
		// arrays.
		settings.setHost(hostText.getText().trim());
		settings.setPort(parsePort());
		settings.setUsername(userText.getText().trim());
		settings.setAuthMode(getAuthMode());
		settings.setPassword(new SecureValue(passwordText.getTextChars(), true));
		settings.setPrivateKeyPath(privateKeyText.getText().trim());
		settings.setUsePrivateKeyPassword(usePassphraseButton.getSelection());
		// The passphrase is stored even when its checkbox is off; SshTunnelConfig.afterLoad drops
		// it after a load in that case.
		settings.setPrivateKeyPassphrase(new SecureValue(passphraseText.getTextChars(), true));
		return settings;
	}

	/**
	 * Empty text gives 22 and anything unparsable gives -1, e.g. "2222" gives 2222, while "ssh" or
	 * "99999999999" (too big for an int) gives -1, which validate rejects.
	 */
	private int parsePort() {
		String text = portText.getText().trim();
		if (text.isEmpty()) {
			return SshTunnelConfig.DEFAULT_PORT;
		}
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Checks the fields of an enabled tunnel.
	 *
	 * @throws IllegalArgumentException with the message to show when a field is wrong
	 */
	public void validate() {
		// A disabled tunnel passes, whatever the fields hold.
		if (!isSshEnabled()) {
			return;
		}
		if (hostText.getText().isBlank()) {
			throw new IllegalArgumentException("Please enter the address of the SSH server.");
		}
		int port = parsePort();
		// Catches out-of-range numbers such as 0 or 70000, as well as the -1 that parsePort
		// returns for unreadable text.
		if (port < 1 || port > 65535) {
			throw new IllegalArgumentException("The SSH port must be a number between 1 and 65535.");
		}
		if (userText.getText().isBlank()) {
			throw new IllegalArgumentException("Please enter the SSH user name.");
		}
		// These checks require neither the password nor the passphrase.
		if (getAuthMode() == AUTH_MODE.PRIVATE_KEY && privateKeyText.getText().isBlank()) {
			throw new IllegalArgumentException("Please choose the private key file.");
		}
	}

	/** Whether validate passes. */
	public boolean isValid() {
		try {
			validate();
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	protected Text getPrivateKeyText() {
		return privateKeyText;
	}

	protected Text getUserText() {
		return userText;
	}

	protected void selectAuthMode(AUTH_MODE mode) {
		// In SWT a programmatic select fires no selection event, so the field enabling is
		// refreshed here by hand.
		authModeCombo.select(mode == AUTH_MODE.PRIVATE_KEY ? 1 : 0);
		onAuthModeChanged(mode);
	}
}
