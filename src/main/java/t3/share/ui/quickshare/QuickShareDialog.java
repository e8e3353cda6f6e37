package t3.share.ui.quickshare;

import java.util.Arrays;
import java.util.List;

import org.bson.Document;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import app.share.ConnectionShareDialog;
import app.share.QuickShareRecipient;
import app.share.credentials.ui.ConnectionCopyMode;
import app.utils.connman.ConnectionDescriptor;
import app.utils.connman.ConnectionSettings;
import app.utils.connman.UriBuilder;
import t3.eldanex.gui.saved.BookmarkStore;
import t3.eldanex.gui.saved.QueryContext;
import t3.share.ShareResource;
import t3.veltavio.model.SqlConnection;
import t3.sharing.client.QuickShareService;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.logging.TelemetryReporter;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * Quick-shares a saved query or a connection with other users, named by their e-mail addresses. A
 * connection's saved user name and password go along only as the user chooses in the
 * {@link ConnectionShareDialog} shown first; its keys never do.
 */
public class QuickShareDialog extends Dialog {

	private final ShareResource resource;
	private final QuickShareRecipient type;
	private Text recipients;

	public QuickShareDialog(Shell parent, ShareResource resource) {
		super(parent);
		this.resource = resource;
		// A saved query is shared as BOOKMARK and a ConnectionSettings as MONGODB_CONNECTION;
		// every other resource counts as an SQL connection.
		this.type = resource instanceof QueryContext ? QuickShareRecipient.BOOKMARK
				: resource instanceof ConnectionSettings ? QuickShareRecipient.MONGODB_CONNECTION : QuickShareRecipient.SQL_CONNECTION;
	}

	@Override
	public int open() {
		// For a connection, this dialog opens only when the ConnectionShareDialog closes with OK.
		// Otherwise nothing more is shown and CANCEL is returned.
		if (resource instanceof ConnectionDescriptor connection
				&& new ConnectionShareDialog(getParentShell(), List.of(connection)).open() != OK) {
			return CANCEL;
		}
		return super.open();
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Quick Share " + resource.getShareName());
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(GridLayoutBuilder.create().build());
		// Logged each time the dialog area is built, that is once per opening.
		TelemetryReporter.INSTANCE.logQuickShareInvitationOpened(type);
		Label label = new Label(area, SWT.WRAP);
		label.setText("Share \"" + resource.getShareName() + "\" with (e-mail addresses, separated by commas):");
		recipients = new Text(area, SWT.BORDER);
		recipients.setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).hint(400, SWT.DEFAULT).build());
		return area;
	}

	@Override
	protected void okPressed() {
		List<String> emails = Arrays.stream(recipients.getText().split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList();
		// With no address, OK does nothing: the dialog stays open and no request is made.
		if (emails.isEmpty()) {
			return;
		}
		boolean sent = QuickShareService.INSTANCE.share(resource, type, content(), emails);
		TelemetryReporter.INSTANCE.logOnQuickShareInvitationSent(type, emails.size(), sent);
		// On failure the dialog stays open, so the user can edit the addresses and try again.
		if (!sent) {
			MessageDialogs.showWarning(getShell(), "Quick Share failed", "\"" + resource.getShareName() + "\" could not be shared.");
			return;
		}
		// The dialog closes only after the server accepted the share.
		super.okPressed();
	}

	/**
	 * What is shared: a saved query in its stored form; a connection's name and address (a MongoDB
	 * connection string without credentials, a JDBC URL) with the user name (and how it signs in) and
	 * the password as far as its copy mode lets them go.
	 */
	private Document content() {
		if (resource instanceof QueryContext item) {
			return new Document(BookmarkStore.exportItem(item));
		}
		// Anything that is not a saved query must be a ConnectionDescriptor, or this cast throws
		// ClassCastException.
		ConnectionDescriptor connection = (ConnectionDescriptor) resource;
		ConnectionCopyMode mode = connection.getCopyMode();
		Document content = new Document("name", connection.getName());
		if (connection instanceof ConnectionSettings settings) {
			content.append("uri", UriBuilder.build(settings, null, false, false, false, true));
			// The auth mechanism and source go only with a user name. A connection with no user
			// sends neither.
			if (mode.copiesUsername() && settings.hasUser()) {
				content.append("authMechanism", settings.getAuthMechanism().getName()).append("authSource", settings.getAuthSource());
			}
		} else {
			// An SqlConnection sends its JDBC URL; any other connection sends getUri().
			content.append("uri", connection instanceof SqlConnection sql ? sql.getJdbcUrl() : connection.getUri());
		}
		if (mode.copiesUsername() && connection.hasUsername()) {
			content.append("userName", connection.getUserName());
		}
		if (mode.copiesPassword() && connection.hasPassword()) {
			// The password goes into the document as plain text.
			content.append("password", connection.getUserPassword().getPlainText());
		}
		return content;
	}
}
