package t3.utils.online.updates;

import java.io.IOException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

import app.utils.DocLinks;
import app.utils.PermissionChecker;
import t3.utils.gui.dialogs.notifications.MessageSeverity;
import t3.utils.gui.dialogs.notifications.Notification;
import t3.utils.gui.panels.NotificationStyle;
import t3.utils.install4j.Install4jHelper;
import t3.utils.install4j.UpdateDescriptorEntry;
import t3.utils.install4j.UserCanceledException;
import t3.utils.policy.AdminPolicy;
import t3.utils.settings.AiSettingsChecker;
import t3.utils.settings.OnlineSettingsStore;

/**
 * <p>Asks the update server, through install4j, whether a newer version than the installed one is
 * available: on a schedule ({@link #checkForUpdates()}, as the settings allow) and on request
 * ({@link #performManualUpdateCheck()}, Help &gt; Check for Updates).
 *
 * <p>The update descriptor's address comes from the system property {@value #UPDATE_URL_PROPERTY};
 * without it this machine is asked ({@value #DEFAULT_UPDATE_URL}).
 */
public final class UpdateManager {

	public static final String UPDATE_URL_PROPERTY = "3t.updateUrl";
	/**
	 * Used only while the system property is unset.
	 */
	public static final String DEFAULT_UPDATE_URL = "http://127.0.0.1:8745/updates.xml";

	private static final String TITLE = "Check for Updates";
	private static final UpdateManager instance = new UpdateManager();

	private UpdateManager() {
	}

	public static UpdateManager getInstance() {
		return instance;
	}

	static String getUpdateUrl() {
		// Read on every check, so a property set at run time applies to the next check.
		return System.getProperty(UPDATE_URL_PROPERTY, DEFAULT_UPDATE_URL);
	}

	/**
	 * The scheduled check. It runs only when the settings ask for it and the administrator's policy
	 * does not turn it off; an available update is announced when the user wants to be told.
	 */
	public void checkForUpdates() {
		AiSettingsChecker settings = AiSettingsChecker.getInstance();
		// A null policy counts as not disabled; only an explicit true turns the check off.
		if (!OnlineSettingsStore.getInstance().isCheckForUpdates() || Boolean.TRUE.equals(AdminPolicy.isUpdateCheckDisabled())) return;
		try {
			UpdateDescriptorEntry entry = Install4jHelper.getPossibleUpdateEntry(getUpdateUrl());
			// Null means the descriptor offers nothing newer than the installed version.
			if (entry == null) {
				Logger.info("No update available");
			} else if (settings.isNotifyAboutUpdates()) {
				MessageSeverity.INSTANCE.show(new Notification(NotificationStyle.INFO, "Update available",
						PermissionChecker.getAppName() + " " + entry.getNewVersion() + " is available.", "Download",
						() -> Program.launch(DocLinks.WEBSITE.getUrl()), true));
			}
		} catch (IOException | UserCanceledException e) {
			// A scheduled check only logs its failure, so the user sees nothing.
			Logger.warn("Update check failed: {}", e.getMessage());
		}
	}

	/**
	 * The check the user asked for; its outcome, an error included, is shown in a dialog. Runs off
	 * the UI thread.
	 */
	public void performManualUpdateCheck() {
		String title;
		String message;
		boolean error = false;
		try {
			// Unlike the scheduled check, this one ignores the update setting and the
			// administrator's policy. It blocks on the network, which is why it must run off the
			// UI thread.
			UpdateDescriptorEntry entry = Install4jHelper.getPossibleUpdateEntry(getUpdateUrl());
			title = TITLE;
			message = entry == null ? "You are using the latest version of " + PermissionChecker.getAppName() + "."
					: PermissionChecker.getAppName() + " " + entry.getNewVersion() + " is available. You can download it from " + DocLinks.WEBSITE.getUrl();
		} catch (IOException | UserCanceledException e) {
			Logger.warn(e, "Manual update check failed");
			title = TITLE;
			message = "Could not check for updates: " + e.getMessage();
			error = true;
		}
		// Effectively final copies for the lambda.
		final String text = message;
		final boolean failed = error;
		final String dialogTitle = title;
		// Dialogs must open on the UI thread, so the outcome is posted there.
		Display.getDefault().asyncExec(() -> {
			if (failed) MessageDialog.openError(Display.getDefault().getActiveShell(), dialogTitle, text);
			else MessageDialog.openInformation(Display.getDefault().getActiveShell(), dialogTitle, text);
		});
	}
}
