package t3.sharing.service;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import app.session.SessionManager;
import app.utils.FeatureFlag;
import t3.sharing.folders.SharedFolder;
import t3.sharing.folders.SharedFoldersService;
import t3.sharing.session.ShareSession;
import t3.utils.settings.AiSettingsChecker;

/**
 * <p>Team sharing: while it is enabled (feature flag and setting), a session with the team-sharing
 * server delivers the events of the user's shared folders (requests, invites, changes, removals),
 * which this service hands to the handlers registered for their type.
 *
 * <p>The server's address comes from the system property {@value #SERVER_PROPERTY}; without it
 * this machine is asked ({@value #DEFAULT_SERVER}).
 */
public enum ShareService {
	INSTANCE;

	public static final String SERVER_PROPERTY = "3t.shareServer";
	public static final String DEFAULT_SERVER = "http://127.0.0.1:8745/share";

	private final Map<String, List<Consumer<Document>>> handlers = new ConcurrentHashMap<>();

	public static String getServerUrl() {
		return System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
	}

	/** Whether a user is signed in, whom the share server knows. */
	public static boolean isAuthenticated() {
		return SessionManager.getInstance().isAuthenticated();
	}

	/** Leaves the shared folder; false when the server refused. */
	public static boolean leaveFolder(String folderId) {
		return SharedFoldersService.INSTANCE.leaveFolder(folderId);
	}

	/** Deletes the shared folder for everyone; false when the server refused. */
	public static boolean deleteFolder(String folderId) {
		return SharedFoldersService.INSTANCE.deleteFolder(folderId);
	}

	/** Renames the shared folder; null when the server refused. */
	public static SharedFolder renameFolder(String folderId, String name) {
		return SharedFoldersService.INSTANCE.renameFolder(folderId, name);
	}

	public static boolean isEnabled() {
		return FeatureFlag.TEAM_SHARING.isEnabled() && AiSettingsChecker.getInstance().isTeamSharingEnabled();
	}

	/** Starts the session with the sharing server when team sharing is enabled. */
	public void start() {
		if (!isEnabled()) {
			Logger.info("Team sharing is disabled");
			return;
		}
		ShareSession.INSTANCE.start();
	}

	public void onApplicationShutdown() {
		ShareSession.INSTANCE.stop();
	}

	/** Registers a handler for the events of one type ("request", "invite", "change", "removed"). */
	public void on(String type, Consumer<Document> handler) {
		handlers.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add(handler);
	}

	/** Hands one event from the server to the handlers of its type. */
	public void dispatch(Document event) {
		String type = event.getString("type");
		List<Consumer<Document>> list = type == null ? null : handlers.get(type);
		if (list == null) {
			Logger.debug("No handler for share event {}", type);
			return;
		}
		for (Consumer<Document> handler : list) {
			try {
				handler.accept(event);
			} catch (RuntimeException e) {
				Logger.error(e, "Share event handler failed");
			}
		}
	}
}
