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

import app.share.QuickShareRecipient;
import app.utils.connman.ConnectionDescriptor;
import app.utils.connman.ConnectionSettings;
import t3.eldanex.gui.saved.BookmarkStore;
import t3.eldanex.gui.saved.QueryContext;
import t3.share.ShareResource;
import t3.sharing.client.QuickShareService;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.logging.TelemetryReporter;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * Quick-shares a saved query or a connection with other users, named by their e-mail addresses. A
 * connection is shared without its passwords and keys.
 */
public class QuickShareDialog extends Dialog {

	private final ShareResource resource;
	private final QuickShareRecipient type;
	private Text recipients;

	public QuickShareDialog(Shell parent, ShareResource resource) {
		super(parent);
		this.resource = resource;
		this.type = resource instanceof QueryContext ? QuickShareRecipient.BOOKMARK
				: resource instanceof ConnectionSettings ? QuickShareRecipient.MONGODB_CONNECTION : QuickShareRecipient.SQL_CONNECTION;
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
		if (emails.isEmpty()) {
			return;
		}
		boolean sent = QuickShareService.INSTANCE.share(resource, type, content(), emails);
		TelemetryReporter.INSTANCE.logOnQuickShareInvitationSent(type, emails.size(), sent);
		if (!sent) {
			MessageDialogs.showWarning(getShell(), "Quick Share failed", "\"" + resource.getShareName() + "\" could not be shared.");
			return;
		}
		super.okPressed();
	}

	/** What is shared: a saved query in its stored form; a connection's name and address, without secrets. */
	private Document content() {
		if (resource instanceof QueryContext item) {
			return new Document(BookmarkStore.exportItem(item));
		}
		ConnectionDescriptor connection = (ConnectionDescriptor) resource;
		return new Document("name", connection.getName()).append("uri", connection.getUri());
	}
}
