package app.utils.connman;

import java.io.File;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import app.utils.connman.mongodb.TlsVersion;
import t3.utils.connman.ssl.SslSettings;
import t3.utils.ssl.CertificateTrust;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.OpenFileDialog;

/**
 * The SSL tab of the connection dialogs: TLS on or off, how the server certificate is checked (any
 * certificate, a CA file, or a CA from the operating system's store), invalid host names, the TLS
 * version, the server name sent (SNI), and a client certificate with its password (X.509).
 */
public class SslPanel extends Composite {

	/**
	 * The order must follow CertificateTrust's constants. loadSettings selects by ordinal, and
	 * getSslMode maps the index back through values().
	 */
	private static final String[] TRUST_LABELS = { "Accept any server certificate", "Use own Root CA file",
			"Use a Root CA from the system's certificate store" };

	private final BooleanSupplier sshEnabled;
	private final Supplier<AuthMechanism> authMechanism;

	private Label infoLabel;
	private Button sslButton;
	private Composite details;
	private Combo trustCombo;
	private Text rootCaText;
	private Button rootCaBrowse;
	private Button invalidHostButton;
	private Combo protocolCombo;
	private Text sniText;
	private Text clientCertText;
	private Button clientCertBrowse;
	private Text clientCertPasswordText;
	private boolean sslEnforced;

	/**
	 * @param sshEnabled    whether the connection goes through an SSH tunnel (the host name then
	 *                      cannot match the certificate, so invalid host names are allowed)
	 * @param authMechanism the sign-in chosen (X.509 needs a client certificate)
	 */
	public SslPanel(Composite parent, BooleanSupplier sshEnabled, Supplier<AuthMechanism> authMechanism) {
		super(parent, SWT.NONE);
		this.sshEnabled = sshEnabled;
		this.authMechanism = authMechanism;
		setLayout(GridLayoutBuilder.create().margins(10, 10).spacing(10, 8).build());
		createContents();
		// The details start disabled until loadSettings sets the real state.
		applySslSelection(false);
	}

	private void createContents() {
		infoLabel = new Label(this, SWT.WRAP);
		// Excluded from the layout while hidden, so an empty note takes no space.
		infoLabel.setLayoutData(GridDataBuilder.create().fill(true, false).hint(400, SWT.DEFAULT).exclude(true).build());
		infoLabel.setVisible(false);

		sslButton = new Button(this, SWT.CHECK);
		sslButton.setText("Use SSL protocol to connect");
		sslButton.addListener(SWT.Selection, e -> applySslSelection(sslButton.getSelection()));

		details = new Composite(this, SWT.NONE);
		details.setLayoutData(GridDataBuilder.create().fill(true, false).build());
		// Three columns: label, field and Browse button. Fields without a button span the last two
		// columns.
		details.setLayout(GridLayoutBuilder.create().numColumns(3).margins(0, 0).spacing(8, 8).build());

		label("Server certificate:");
		trustCombo = new Combo(details, SWT.READ_ONLY);
		trustCombo.setItems(TRUST_LABELS);
		// Preselects the first label, so a combo that was never loaded still gives a mode.
		trustCombo.select(0);
		trustCombo.setLayoutData(GridDataBuilder.create().span(2, 1).build());
		trustCombo.addListener(SWT.Selection, e -> updateFields());

		label("Root CA file:");
		rootCaText = new Text(details, SWT.BORDER);
		rootCaText.setLayoutData(GridDataBuilder.create().fill(true, false).build());
		rootCaBrowse = browseButton(rootCaText, "Select the Root CA file");

		// Empty cell that keeps the checkbox in the field column.
		new Label(details, SWT.NONE);
		invalidHostButton = new Button(details, SWT.CHECK);
		invalidHostButton.setText("Allow invalid host names");
		invalidHostButton.setLayoutData(GridDataBuilder.create().span(2, 1).build());

		label("TLS protocol version:");
		protocolCombo = new Combo(details, SWT.READ_ONLY);
		for (TlsVersion version : TlsVersion.values()) {
			protocolCombo.add(version.getProtocol());
		}
		protocolCombo.setText(TlsVersion.TLS.getProtocol());
		protocolCombo.setLayoutData(GridDataBuilder.create().span(2, 1).build());

		label("Server name (SNI):");
		sniText = new Text(details, SWT.BORDER);
		sniText.setLayoutData(GridDataBuilder.create().fill(true, false).span(2, 1).build());

		label("Client certificate:");
		clientCertText = new Text(details, SWT.BORDER);
		clientCertText.setLayoutData(GridDataBuilder.create().fill(true, false).build());
		clientCertBrowse = browseButton(clientCertText, "Select the client certificate (PEM or PKCS#12)");

		label("Certificate password:");
		clientCertPasswordText = new Text(details, SWT.BORDER | SWT.PASSWORD);
		clientCertPasswordText.setLayoutData(GridDataBuilder.create().fill(true, false).span(2, 1).build());
	}

	private void label(String text) {
		Label label = new Label(details, SWT.NONE);
		label.setText(text);
	}

	private Button browseButton(Text target, String title) {
		Button button = new Button(details, SWT.PUSH);
		button.setText("Browse...");
		button.addListener(SWT.Selection, e -> {
			File file = new OpenFileDialog(getShell(), title).open();
			// A cancelled file dialog leaves the text as it was.
			if (file != null) {
				target.setText(file.getAbsolutePath());
			}
		});
		return button;
	}

	/** Turns SSL on for good (X.509 sign-in needs it). */
	public void setSslEnforced(boolean enforced) {
		this.sslEnforced = enforced;
		// Passing false only clears the flag. The checkbox keeps its state.
		if (enforced) {
			sslButton.setSelection(true);
			applySslSelection(true);
		}
	}

	public void setSslToggleEditable(boolean editable) {
		sslButton.setEnabled(editable);
	}

	/** A note above the settings (none for an empty text). */
	public void setInfoMessage(String message) {
		boolean show = StringUtils.isNotBlank(message);
		infoLabel.setText(StringUtils.defaultString(message));
		infoLabel.setVisible(show);
		((org.eclipse.swt.layout.GridData) infoLabel.getLayoutData()).exclude = !show;
		layout(true, true);
	}

	public boolean getSslSelection() {
		return sslButton.getSelection();
	}

	/** Enables the settings while SSL is on; also re-reads the SSH state and the sign-in. */
	public void applySslSelection(boolean selected) {
		if (isDisposed()) {
			return;
		}
		// Every child is first enabled or disabled as a whole. updateFields then narrows the
		// enabled state down, but only while SSL is on, since it would otherwise re-enable
		// disabled fields.
		for (Control control : details.getChildren()) {
			control.setEnabled(selected);
		}
		if (selected) {
			updateFields();
		}
	}

	private void updateFields() {
		CertificateTrust trust = getSslMode();
		// The Root CA fields are enabled only in FROM_FILE mode.
		rootCaText.setEnabled(trust == CertificateTrust.FROM_FILE);
		rootCaBrowse.setEnabled(trust == CertificateTrust.FROM_FILE);
		if (sshEnabled.getAsBoolean()) {
			// a tunnel ends on this machine, so the host name never matches the certificate
			invalidHostButton.setSelection(true);
			invalidHostButton.setEnabled(false);
		} else {
			// When SSH is off, the checkbox becomes editable again but keeps the value the tunnel
			// forced.
			invalidHostButton.setEnabled(true);
		}
	}

	public void loadSettings(SslSettings settings) {
		// Enforcement wins over a stored off state.
		sslButton.setSelection(settings.isSslEnabled() || sslEnforced);
		// A missing mode falls back to DEFAULT and a missing protocol to TlsVersion.TLS, so the
		// combos always show a valid item.
		CertificateTrust trust = settings.getSslMode() == null ? CertificateTrust.DEFAULT : settings.getSslMode();
		trustCombo.select(trust.ordinal());
		rootCaText.setText(StringUtils.defaultString(settings.getRootCaPath()));
		invalidHostButton.setSelection(settings.isCredentialsFlag());
		protocolCombo.setText(settings.getProtocol() == null ? TlsVersion.TLS.getProtocol() : settings.getProtocol());
		sniText.setText(StringUtils.defaultString(settings.getSocketTimeout()));
		clientCertText.setText(StringUtils.defaultString(settings.getClientCertPath()));
		// Brings the enabled states in line with the loaded values.
		applySslSelection(sslButton.getSelection());
	}

	/**
	 * Checks the settings of an SSL connection.
	 *
	 * @throws IllegalArgumentException with the message to show when a setting is wrong
	 */
	public void validate() {
		// With SSL off, only the X.509 requirement is checked; file settings are ignored.
		if (!isSslEnabled()) {
			if (authMechanism.get() == AuthMechanism.X509) {
				throw new IllegalArgumentException("X.509 authentication needs the SSL protocol.");
			}
			return;
		}
		if (getSslMode() == CertificateTrust.FROM_FILE) {
			checkFile(getRootCaPath(), "Root CA file");
		}
		// A client certificate is optional unless the sign-in is X.509.
		if (StringUtils.isNotBlank(getClientCertPath())) {
			checkFile(getClientCertPath(), "client certificate");
		} else if (authMechanism.get() == AuthMechanism.X509) {
			throw new IllegalArgumentException("X.509 authentication needs a client certificate.");
		}
	}

	private static void checkFile(String path, String what) {
		// A blank path and a missing file get different messages.
		if (StringUtils.isBlank(path)) {
			throw new IllegalArgumentException("Please choose the " + what + ".");
		}
		if (!new File(path).isFile()) {
			throw new IllegalArgumentException("The " + what + " " + path + " does not exist.");
		}
	}

	public boolean isSslEnabled() {
		return sslButton.getSelection();
	}

	public CertificateTrust getSslMode() {
		int index = trustCombo.getSelectionIndex();
		// No selection gives DEFAULT.
		return index < 0 ? CertificateTrust.DEFAULT : CertificateTrust.values()[index];
	}

	public String getRootCaPath() {
		return rootCaText.getText().trim();
	}

	/** Whether invalid host names are allowed. */
	public boolean getCredentialsFlag() {
		return invalidHostButton.getSelection();
	}

	public String getProtocol() {
		return protocolCombo.getText();
	}

	/** The server name sent in the TLS handshake (blank: the host's). */
	public String getSocketTimeout() {
		return sniText.getText().trim();
	}

	public String getClientCertPath() {
		return clientCertText.getText().trim();
	}

	/** The entered certificate password; the caller wipes the array. */
	public char[] getClientCertPassword() {
		return clientCertPasswordText.getTextChars();
	}
}
