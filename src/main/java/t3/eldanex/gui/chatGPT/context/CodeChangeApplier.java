package t3.eldanex.gui.chatGPT.context;

import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.pmw.tinylog.Logger;

import app.utils.FeatureFlag;
import app.utils.ScriptableControl;
import app.utils.SavePromptOptions;
import t3.utils.settings.ai.AiConfig;
import t3.utils.dialogs.SavePromptDialog;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.tabs.TabContent;
import t3.utils.query.find.FindQuery;
import t3.utils.query.FindQueryParser;
import t3.utils.query.QueryDefinition;
import app.eldanex.gui.ActivatableTool;
import app.eldanex.gui.AppWindow;
import app.eldanex.gui.CollectionTab;
import t3.eldanex.gui.query.AggregationEditor;
import t3.eldanex.gui.querybuilder.ActivatableWidget;
import t3.mcp.tabs.AiHelperService;
import t3.mcp.tabs.GeneratedTarget;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.logging.TelemetryReporter;

/**
 * Applies generated code to the attached tab, or routes it to a new tab when
 * the code cannot be applied to the attached target.
 *
 * <p>Depending on the type of code (find query / aggregation / script), it
 * parses the generated code, may prompt the user, and writes the result either
 * to the attached tab or opens a new one.
 */
class CodeChangeApplier {

	private static final String INCOMPATIBLE_TITLE = "Incompatible Generated Code";
	private final Supplier<GeneratedTarget> targetSupplier;

	/**
	 * Creates an applier that reads the latest AI-helper target at apply time.
	 *
	 * @param targetSupplier the source of the current target
	 */
	CodeChangeApplier(Supplier<GeneratedTarget> targetSupplier) {
		this.targetSupplier = targetSupplier;
	}

	/**
	 * Applies an edit / replacement of the user's current query with the
	 * supplied code (or routes to a new tab when no target tab is open).
	 *
	 * @param code the raw Mongo script extracted from the assistant message
	 */
	void applyChange(String code) {
		if (code == null || code.isBlank()) {
			Logger.warn("GlobalAiHelper: empty code for change action");
			return;
		}
		if (!FeatureFlag.AI_HELPER_GLOBAL.isEnabled() || !AiConfig.getInstance().isAiHelperEnabled()) {
			Logger.warn("GlobalAiHelper: change action ignored because AI Helper is disabled by feature flags/settings.");
			return;
		}

		// Applying may show dialogs, so it must run on the SWT thread.
		SwtUtils.runOnUiThread(() -> applyInTab(code));
	}

	/**
	 * Resolves the current target and lets {@link TabOpenPolicy} choose whether
	 * the code opens in a new tab, needs confirmation, or updates the attached tab.
	 * Runs on the SWT thread because it may show dialogs.
	 *
	 * @param code the generated code block selected by the user
	 */
	private void applyInTab(String code) {
		// An unclassifiable code yields a null type, which applyGenerated rejects with an
		// exception that is caught below.
		QueryMode type = MongoCodeClassifier.classify(new TextValue(code));
		GeneratedTarget target = targetSupplier.get();
		TabContent tab = findTab(target);
		MismatchResolution resolution = TabOpenPolicy.resolveOpenOutcome(target, tab != null, type);
		switch (resolution) {
			case OPEN_NEW_TAB:
				Logger.info("GlobalAiHelper: change action routed to new tab");
				GlobalAiHelper.openForCode(code);
				TelemetryReporter.INSTANCE.logAiHelperGlobalCodeApplied("OPEN_NEW_TAB");
				break;
			case PROMPT_MISMATCH:
				Logger.info("GlobalAiHelper: change action mismatch detected for attached tab type {}", target.getTabType());
				if (confirmMismatch(target, type)) {
					GlobalAiHelper.openForCode(code);
					TelemetryReporter.INSTANCE.logAiHelperGlobalCodeApplied("PROMPT_MISMATCH_CONFIRMED");
				}
				break;
			case APPLY_IN_PLACE:
				try {
					// A missing or disposed tab skips the save guard.
					if (!canApplyInPlace(target, tab)) {
						Logger.info("GlobalAiHelper: in-place change canceled by pre-apply guard");
						return;
					}
					if (applyGenerated(tab, type, code)) {
						showInTabFolder(tab);
						TelemetryReporter.INSTANCE.logAiHelperGlobalCodeApplied("APPLY_IN_PLACE");
						Logger.info("GlobalAiHelper: change action applied in place");
					}
				} catch (Exception e) {
					Logger.error(e, "GlobalAiHelper: failed to apply generated code in attached tab");
					reportApplyFailure(e.getMessage());
				}
				break;
		}
	}

	/**
	 * Locates the TabContent referenced by the target's bound tab id, or {@code null}
	 * if the target has no id or the tab is not known to AiHelperService.
	 *
	 * @param target the current target
	 * @return the matching tab, or {@code null} when the id is absent or unknown
	 */
	private TabContent findTab(GeneratedTarget target) {
		return target != null && target.getTabId() != null
				? AiHelperService.getInstance().findTabByUuid(target.getTabId())
				: null;
	}

	/**
	 * Decides whether an in-place apply may proceed. A missing or disposed tab
	 * bypasses the save guard; otherwise {@link #confirmSaveFor} decides.
	 */
	private boolean canApplyInPlace(GeneratedTarget target,
	                                TabContent tab) {
		if (isTabGone(tab)) {
			return true;
		}
		return confirmSaveFor(SaveKindMapper.mapKind(target.getTabType()), tab);
	}

	private boolean isTabGone(TabContent tab) {
		if (tab == null) return true;
		return tab.isDisposed();
	}

	/**
	 * Routes a save kind to the matching confirmation flow.
	 * {@code NONE} returns true unconditionally.
	 */
	private boolean confirmSaveFor(ClosePromptKind kind,
	                               TabContent tab) {
		return switch (kind) {
			case NONE -> true;
			case COLLECTION_UNSAVED_CHANGES -> confirmCollectionSave(tab);
			case SCRIPTABLE_SAVE_PROMPT -> confirmScriptableSave(tab);
		};
	}

	/**
	 * Confirms that an attached collection can be modified in place. Saved and
	 * clean tabs continue; dirty saved tabs stop. Unsaved query tabs use the
	 * save prompt, giving the user a save/discard/cancel choice.
	 */
	private boolean confirmCollectionSave(TabContent tab) {
		if (tab instanceof CollectionTab collectionTab) {
			if (collectionTab.getQueryState().isSavedQuery()) {
				// A saved query with unsaved edits blocks the in-place apply instead of prompting.
				return !collectionTab.isDirty();
			} else if (collectionTab.getQueryState().isUnsavedQuery()) {
				return promptUnsavedQuery(collectionTab);
			}
		}
		return true;
	}

	/**
	 * Prompts the user to save a query tab before script application mutates
	 * it. Yes saves first, No discards by continuing, and Cancel aborts the flow.
	 */
	private boolean promptUnsavedQuery(CollectionTab collectionTab) {
		QueryDefinition query = collectionTab.getQueryState().getQueryDefinition();
		// Without a query definition there is nothing to save, so no prompt is shown.
		if (query == null) return true;
		String queryName = query.getName();
		Boolean result = MessageDialogs.askYesNoCancel(collectionTab.getShell(),
				"Save Changes?",
				"Query '" + queryName + "' contains unsaved changes.\n\n"
						+ "Would you like to save the changes now?");
		if (Boolean.TRUE.equals(result)) {
			collectionTab.save();
		}
		// null means Cancel and aborts the apply. Yes saves first, and No continues without
		// saving.
		return result != null;
	}

	/**
	 * Routes a {@code ScriptableControl} tab through the shared save prompt.
	 */
	private boolean confirmScriptableSave(TabContent tab) {
		if (tab instanceof ScriptableControl scriptableTab) {
			SavePromptOptions options = new SavePromptOptions();
			options.title = "Save Changes";
			SavePromptDialog.prompt(scriptableTab, options);
			// The dialog reports Cancel through the options object rather than a return value.
			return !options.cancelled;
		}
		return true;
	}

	private boolean applyGenerated(TabContent tab, QueryMode type,
	                               String code) {
		if (type == null) {
			throw new IllegalStateException("Attached tab cannot be updated with generated code type: null");
		}
		return switch (type) {
			case FIND_QUERY -> applyFindQuery(tab, code); // Applies pure find filter/projection/sort/skip/limit.
			case AGGREGATION -> applyAggregation(tab, code); // Applies aggregation pipeline text.
			case SCRIPT -> applyScript(tab, code); // Applies full MongoDB script / IntelliShell text.
		};
	}

	/**
	 * Applies a pure {@code db.collection.find(filter, options)} query to an
	 * attached collection tab.
	 */
	private boolean applyFindQuery(TabContent tab, String code) {
		if (tab instanceof ActivatableTool collectionTab) {
			FindQuery query = parseFindQuery(collectionTab, code);
			// The parse failure has already shown its error dialog. Returning false skips showing
			// the tab and the telemetry.
			if (query == null) return false;
			if (!confirmSourceChange(collectionTab, query)) return false;
			populateFindQuery(collectionTab, query);
			return true;
		}
		throw new IllegalStateException(
				"Attached tab cannot be updated with generated code type: " + QueryMode.FIND_QUERY);
	}

	/**
	 * Parses the generated script into a find-query structure, showing an error
	 * dialog when no valid find query is found.
	 */
	private FindQuery parseFindQuery(ActivatableTool collectionTab, String code) {
		FindQuery query = null;
		try {
			query = FindQueryParser.parse(code);
		} catch (Exception e) {
			Logger.error(e, "GlobalAiHelper: failed to parse find query code");
		}
		if (query == null) {
			MessageDialogs.showErrorDialog(collectionTab.getShell(),
					"Query Error", "Script does not contain a valid find query");
			return null;
		}
		return query;
	}

	private void populateFindQuery(ActivatableTool collectionTab, FindQuery query) {
		collectionTab.setFilter(query.getFilter());
		// An absent projection or sort is written as "{}", so values left from the previous query
		// are cleared.
		collectionTab.setProjection(query.hasProjection() ? query.getProjection().toJson() : "{}");
		collectionTab.setSort(query.hasSort() ? query.getSort().toJson() : "{}");
		collectionTab.setSkip(query.getSkip());
		collectionTab.setLimit(query.getLimit());
	}

	/**
	 * Sets generated aggregation pipeline text into an attached aggregation editor.
	 */
	private boolean applyAggregation(TabContent tab, String code) {
		if (tab instanceof AggregationEditor aggregationTab) {
			aggregationTab.setPipelineText(code);
			return true;
		}
		throw new IllegalStateException(
				"Attached tab cannot be updated with generated code type: " + QueryMode.AGGREGATION);
	}

	/**
	 * Sets generated full-script text into the first available embedded script
	 * editor. A missing editor is treated as an application error.
	 */
	private boolean applyScript(TabContent tab, String code) {
		if (tab instanceof ActivatableWidget scriptableTab) {
			if (scriptableTab.getScriptEditors().isEmpty()) {
				throw new IllegalStateException("No script editor is available in the target IntelliShell tab.");
			}
			// Only the first script editor receives the code.
			scriptableTab.getScriptEditors().get(0).setScript(code);
			return true;
		}
		throw new IllegalStateException(
				"Attached tab cannot be updated with generated code type: " + QueryMode.SCRIPT);
	}

	/**
	 * Asks for source confirmation before switching the tab to a different
	 * collection. Declining keeps the original tab source; canceling stops the update.
	 */
	private boolean confirmSourceChange(ActivatableTool collectionTab, FindQuery query) {
		String generatedSource = query.getCollection();
		if (!TextChanges.isChanged(collectionTab.getCollectionName(), generatedSource)) return true;
		Boolean confirmed = MessageDialogs.askYesNoCancel(collectionTab.getShell(),
				"Different source collection",
				"The source detected in the generated query is different from the one in the "
						+ "current tab. Do you want to update the tab source?");
		// Cancel aborts the apply. No keeps the current source but still applies the generated
		// filter.
		if (confirmed == null) return false;
		if (confirmed) resetCollectionSource(collectionTab, generatedSource);
		return true;
	}

	/**
	 * Switches an attached result tab to another collection in its current
	 * database. A blank database name skips the switch.
	 */
	private void resetCollectionSource(ActivatableTool collectionTab, String collectionName) {
		String dbName = collectionTab.getDatabaseName();
		if (StringUtils.isNotBlank(dbName)) {
			collectionTab.setSource(dbName, collectionName);
		} else {
			Logger.warn("GlobalAiHelper: cannot reset collection source — database is blank on the attached tab");
		}
	}

	private boolean confirmMismatch(GeneratedTarget target, QueryMode type) {
		AppWindow appWindow = AppWindow.getInstance();
		if (appWindow != null && !SwtUtils.isDisposed(AppWindow.getShell())) {
			// Explain why the target tab cannot take the generated type before opening a new tab.
			String message = ScriptErrorMessages.describeMismatch(target, type);
			return MessageDialogs.confirmYesNo(AppWindow.getShell(), INCOMPATIBLE_TITLE, message);
		}
		// Without a live main window there is no confirmation, so no new tab is opened.
		return false;
	}

	private void reportApplyFailure(String message) {
		AppWindow appWindow = AppWindow.getInstance();
		if (appWindow != null && !SwtUtils.isDisposed(AppWindow.getShell())) {
			String details = "Failed to apply generated code to the attached tab."
					+ (message == null || message.isBlank() ? "" : "\n\n" + message);
			MessageDialogs.showErrorDialog(AppWindow.getShell(), "Apply Generated Code Failed", details);
		}
	}

	private void showInTabFolder(TabContent tab) {
		AppWindow appWindow = AppWindow.getInstance();
		if (isUnavailable(appWindow, tab)) return;
		appWindow.getTabFolder().showTab(tab.getTabItem());
	}

	/**
	 * Reports whether the tab cannot be shown in the application's tab folder.
	 *
	 * @param appWindow the target application window
	 * @param tab       the tab to check
	 * @return {@code true} if there is no window, tab folder or live tab
	 */
	private boolean isUnavailable(AppWindow appWindow, TabContent tab) {
		return appWindow == null
				|| appWindow.getTabFolder() == null
				|| tab == null
				|| tab.isDisposed();
	}
}
