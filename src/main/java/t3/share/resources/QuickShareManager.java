/*
 * Acts on a quick share received from another user. acceptQuickShare first reports the answer
 * through QuickShareService and only when that succeeds turns the shared Document into a saved
 * query or a connection of the user's own. declineQuickShare only reports the answer.
 * showQuickShareDetails names the sender and the resource. When an answer fails, a warning is
 * shown through SwtUtils.runOnUiThread.
 */
package t3.share.resources;

import java.util.Map;

import org.bson.Document;

import app.eldanex.gui.AppWindow;
import app.share.QuickShareRecipient;
import app.utils.connman.AuthMechanism;
import app.utils.connman.ConnectionDescriptor;
import app.utils.connman.SqlConnectionManager;
import app.utils.connman.MongoConnectionManager;
import app.utils.connman.ConnectionSettings;
import app.utils.connman.ConnectionUtils;
import t3.eldanex.gui.saved.BookmarkStore;
import t3.eldanex.gui.saved.QueryContext;
import t3.share.QuickShare;
import t3.sharing.client.QuickShareService;
import t3.utils.gui.connection.MessageDialogs;
import t3.veltavio.model.SqlConnection;
import t3.utils.swt.SwtUtils;

/**
 * What the user does with a resource quick-shared with him: accept it (a saved query or a connection
 * is then added to his own), decline it, or look at what it is.
 */
public enum QuickShareManager {
	INSTANCE;

	@SuppressWarnings("unchecked")
	public void acceptQuickShare(QuickShare quickShare) {
		// The answer goes out first. If it fails the method returns, so nothing is added locally
		// for a share the server did not take.
		if (!QuickShareService.INSTANCE.answer(quickShare, true)) {
			showFailure("accepted");
			return;
		}
		// A share of any other kind, or with content that is not a Document, is still accepted on
		// the server but adds nothing here.
		if (quickShare.getHandle() == QuickShareRecipient.BOOKMARK && quickShare.getContent() instanceof Document content) {
			// The double cast lets the Document pass as a Map<String, Object>; the unchecked
			// warning is suppressed on the method.
			QueryContext item = BookmarkStore.importItem((Map<String, Object>) (Map<?, ?>) content);
			// importItem can give null, and then nothing is saved.
			if (item != null) {
				BookmarkStore.save(item, false);
			}
		} else if ((quickShare.getHandle() == QuickShareRecipient.MONGODB_CONNECTION || quickShare.getHandle() == QuickShareRecipient.SQL_CONNECTION)
				&& quickShare.getContent() instanceof Document content) {
			// A connection comes with its user name and password when the sender let them go.
			boolean mongo = quickShare.getHandle() == QuickShareRecipient.MONGODB_CONNECTION;
			ConnectionDescriptor connection;
			if (mongo) {
				// The authentication mechanism and source are present only when the sender let the
				// user name go with the share.
				ConnectionSettings settings = ConnectionUtils.fromUri(content.getString("uri"));
				if (content.getString("authMechanism") != null) {
					settings.setAuthMechanism(AuthMechanism.fromString(content.getString("authMechanism")));
					settings.setAuthSource(content.getString("authSource"));
				}
				connection = settings;
			} else {
				SqlConnection sql = new SqlConnection();
				sql.setJdbcUrl(content.getString("uri"));
				connection = sql;
			}
			// The user name and password are set only when the content carries them, so a share
			// without credentials adds a connection without them.
			connection.setName(content.getString("name"));
			if (content.getString("userName") != null) {
				connection.setUserName(content.getString("userName"));
			}
			if (content.getString("password") != null) {
				connection.setPassword(content.getString("password").toCharArray(), true);
			}
			(mongo ? MongoConnectionManager.getInstance() : SqlConnectionManager.getInstance()).add(connection);
		}
	}

	/**
	 * Declining changes nothing locally; only a failed answer is shown.
	 */
	public void declineQuickShare(QuickShare quickShare) {
		if (!QuickShareService.INSTANCE.answer(quickShare, false)) {
			showFailure("declined");
		}
	}

	public void showQuickShareDetails(QuickShare quickShare) {
		SwtUtils.runOnUiThread(() -> MessageDialogs.showInfo(AppWindow.getShell(), "Quick Share",
				quickShare.getSender() + " shared \"" + quickShare.getName() + "\" with you."));
	}

	/**
	 * The what argument ("accepted" or "declined") completes the warning text.
	 */
	private void showFailure(String what) {
		SwtUtils.runOnUiThread(() -> MessageDialogs.showWarning(AppWindow.getShell(), "Quick Share",
				"The quick share could not be " + what + ". Please try again later."));
	}
}
