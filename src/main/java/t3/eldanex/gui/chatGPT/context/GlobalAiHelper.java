/*
 * Opens a query tab for a piece of code. It classifies the code, extracts the collection it names
 * and picks a connection context. That context is one holding that collection, or the first
 * connected one when no name is found. The tab matching the detected mode is then opened on the UI
 * thread. A missing connection or collection is logged and shown as a warning dialog on the UI
 * thread, and nothing is opened.
 */
package t3.eldanex.gui.chatGPT.context;

import java.util.Optional;

import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.swt.SwtUtils;

public class GlobalAiHelper {

	public static final String ID = "GLOBAL_AI_HELPER";

	/**
	 * Opens a tab for the given code in the context of the collection it names,
	 * based on the detected code type.
	 */
	static void openForCode(String code) {
		if (code == null || code.isBlank()) {
			Logger.warn("GlobalAiHelper: empty code, skipping tab open");
			return;
		}

		var codeVal     = new TextValue(code);
		var detectedKey = MongoCodeClassifier.classify(codeVal);

		Logger.info("GlobalAiHelper: detected code type: {}", detectedKey);

		var collectionName = MongoCodeClassifier.extractCollectionName(codeVal, detectedKey);
		Logger.info("GlobalAiHelper: extracted collection name: '{}'", collectionName);

		var connCtx = resolveTarget(collectionName);
		if (connCtx.isEmpty())
			return;

		// With no extracted name, the tab targets the literal name "collection" in the chosen
		// context's database.
		var collName = collectionName != null ? collectionName : "collection";
		var db = new AppDatabase(
				connCtx.get().getConnection(),
				connCtx.get().getDatabase().value(),
				new TextValue(collName),
				code
		);

		// Tab creation is posted to the UI thread because SWT widgets may be touched only there,
		// so callers need not be on it.
		SwtUtils.runOnUiThread(() -> launchTab(db, detectedKey));
	}

	/**
	 * Resolves the best {@link ConnectionContext} for opening the new tab.
	 */
	private static Optional<ConnectionContext> resolveTarget(String collectionName) {
		var win      = AppWindow.getInstance();
		var resolver = new ConnectionContextResolver(win);

		// Checked first, so that with no connections the user gets the no-connection warning
		// rather than a collection-not-found one.
		if (!resolver.hasConnectedConnections()) {
			Logger.warn("GlobalAiHelper: no active connections available to open tab");
			SwtUtils.runOnUiThread(GlobalAiHelper::showNoActiveConnection);
			return Optional.empty();
		}

		if (collectionName != null) {
			var found = resolver.resolveContext(new TextValue(collectionName));
			// A named collection found in no open connection does not fall back to another
			// context; the open is abandoned.
			if (found == null) {
				Logger.warn("GlobalAiHelper: collection '{}' not found in any open connection", collectionName);
				SwtUtils.runOnUiThread(() -> GlobalAiHelper.showCollectionNotFound(collectionName));
				return Optional.empty();
			}
			return Optional.of(found);
		}

		// Reached only when no collection name was extracted.
		var ctx = resolver.firstConnectedContext();
		if (ctx == null) {
			Logger.warn("GlobalAiHelper: no active connections available to open tab");
			SwtUtils.runOnUiThread(GlobalAiHelper::showNoActiveConnection);
			return Optional.empty();
		}
		return Optional.of(ctx);
	}

	/**
	 * Opens the appropriate tab for the detected query mode.
	 */
	private static void launchTab(AppDatabase db, QueryMode detectedKey) {
		// The window may be gone by the time the queued task runs; then the open is quietly
		// dropped.
		var win = AppWindow.getInstance();
		if (win == null)
			return;

		switch (detectedKey) {
			case FIND_QUERY -> new AiHelperTabOpener(win, db).openAiHelperTab();
			case AGGREGATION -> new AggregationTabOpener(win, db).open();
			case SCRIPT -> new AiHelperRegistrar(win, db).register();
		}
	}

	private static void showCollectionNotFound(String name) {
		// Skips the dialog when the main window is absent or its shell already disposed.
		if (AppWindow.getInstance() == null
				|| SwtUtils.isDisposed(AppWindow.getShell())) return;

		MessageDialogs.showWarning(AppWindow.getShell(), "Collection Not Found",
				"The collection '" + name + "' was not found in any active connection.\n"
						+ "Please connect to the appropriate database or verify the collection name.");
	}

	private static void showNoActiveConnection() {
		if (AppWindow.getInstance() == null
				|| SwtUtils.isDisposed(AppWindow.getShell())) return;

		MessageDialogs.showWarning(AppWindow.getShell(), "No Active Connection",
				"Please connect to a MongoDB server before opening a query tab.");
	}
}
