package t3.sharing.service;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.pmw.tinylog.Logger;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;

import app.session.SessionManager;
import app.share.model.ShareData;
import app.share.model.ShareEntryView;
import app.share.model.ShareOwnerInfo;
import app.share.model.ShareState;
import app.share.model.ShareTargetType;
import app.utils.FeatureFlag;
import t3.sharing.folders.SharedFolder;
import t3.sharing.folders.SharedFoldersService;
import t3.sharing.session.ShareSession;
import t3.utils.settings.AiSettingsChecker;

/**
 * <p>Team sharing: while it is enabled (feature flag and setting), a session with the team-sharing
 * server delivers the events of the user's shared folders (requests, invites, changes, removals):
 * each says what it is about and what happened to it ({@link ShareData}), and this service hands it
 * to the handlers registered for that kind of target in that state.
 *
 * <p>The server's address comes from the system property {@value #SERVER_PROPERTY}; without it
 * this machine is asked ({@value #DEFAULT_SERVER}).
 */
public enum ShareService {
	INSTANCE;

	public static final String SERVER_PROPERTY = "3t.shareServer";
	public static final String DEFAULT_SERVER = "http://127.0.0.1:8745/share";

	/** Reads the events; their ids are hexadecimal text. */
	private static final Gson GSON = new GsonBuilder()
			.registerTypeAdapter(ObjectId.class, (JsonDeserializer<ObjectId>) (json, type, context) -> new ObjectId(json.getAsString()))
			.create();

	/**
	 * Keyed by "type/state", for instance "FOLDER/DELETED".
	 */
	private final Map<String, List<BiConsumer<ShareOwnerInfo, Document>>> handlers = new ConcurrentHashMap<>();

	public static String getServerUrl() {
		// Read on every call, so a changed property applies to the next request.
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
		// The check is made only here. Enabling team sharing later takes another start().
		if (!isEnabled()) {
			Logger.info("Team sharing is disabled");
			return;
		}
		ShareSession.INSTANCE.start();
	}

	public void onApplicationShutdown() {
		ShareSession.INSTANCE.stop();
	}

	/**
	 * Registers a handler for the events about one kind of target in one state (a new invitation, a
	 * deleted folder ...); it gets the event's entry and the whole event (who caused it, the folder).
	 */
	public void on(ShareTargetType type, ShareState state, BiConsumer<ShareOwnerInfo, Document> handler) {
		// computeIfAbsent creates each list once even under concurrent calls. A handler registered
		// twice runs twice.
		handlers.computeIfAbsent(type + "/" + state, t -> new CopyOnWriteArrayList<>()).add(handler);
	}

	/** Hands one event from the server to the handlers of its target type and state. */
	public void dispatch(Document event) {
		// The event goes through JSON into ShareData; ids in it must be hex text.
		ShareData data = GSON.fromJson(event.toJson(), ShareData.class);
		ShareEntryView entry = new ShareEntryView(data);
		// Null when nothing was registered for that type and state.
		List<BiConsumer<ShareOwnerInfo, Document>> list = handlers.get(entry.getType() + "/" + entry.getState());
		if (list == null) {
			Logger.debug("No handler for share event {} {} ({})", entry.getType(), entry.getState(), entry.getId());
			return;
		}
		for (BiConsumer<ShareOwnerInfo, Document> handler : list) {
			try {
				// Each handler gets its own ShareOwnerInfo. A RuntimeException from one handler is
				// logged and the others still run.
				handler.accept(new ShareOwnerInfo(data), event);
			} catch (RuntimeException e) {
				Logger.error(e, "Share event handler failed");
			}
		}
	}
}
