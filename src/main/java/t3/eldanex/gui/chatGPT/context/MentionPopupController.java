package t3.eldanex.gui.chatGPT.context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;

import t3.utils.swt.SwtUtils;
import t3.mcp.tabs.AiHelperService;

import t3.mcp.tabs.GeneratedTarget;
import t3.mcp.tabs.TabFilter;
import t3.mcp.tabs.TabKind;
import t3.mcp.tabs.TabRegistry;
import t3.utils.gui.dialogs.notifications.MessageSeverity;
import t3.utils.gui.panels.NotificationStyle;
import t3.utils.gui.icons.IconKey;

/**
 * Coordinates mention popup state across chat input.
 *
 * <p>Supported responsibilities:</p>
 * <ul>
 *   <li>open, update, and close mention popup state</li>
 *   <li>collect chooser content from chat context sources</li>
 *   <li>apply selected mention tokens back into editor text</li>
 * </ul>
 *
 */
public class MentionPopupController {

	/**
	 * Time after a popup close during which the trigger key does not reopen it.
	 *
	 */
	private static final long RECENT_CLOSE_WINDOW_MS = 250L;

	/**
	 * Delay before refreshing popup content after the popup was opened.
	 *
	 */
	private static final int DEBOUNCE_MS = 1500;

	/**
	 * Warning shown when attached tab cleanup removes missing state.
	 *
	 */
	private static final String ATTACHMENT_MISSING_MESSAGE = "The previously attached tab no longer exists. Attachment has been removed.";

	/**
	 * Mention popup managed by this controller.
	 *
	 */
	private ContextPopup popup;

	// ---- collaborators ----

	/**
	 * Chat panel that owns the editor.
	 *
	 */
	private final ChatPanel host;

	/**
	 * Mention waiting to be applied after popup close.
	 *
	 */
	private MentionToken pendingMention;

	/**
	 * Whether detached-tab warning already ran for this panel instance.
	 *
	 */
	private boolean warningShown;
	/**
	 * Supplies the currently active MCP target.
	 *
	 */
	private final Supplier<GeneratedTarget> activeUuidSupplier;

	/**
	 * Both caches stay null until collectItems fills them and are reset to null by clearCaches, so
	 * a null value means the cached list must be rebuilt on the next lookup.
	 */
	private List openTabs;
	private List collections;
	/**
	 * Wall-clock time of the last popup close, compared against RECENT_CLOSE_WINDOW_MS so that the
	 * trigger key does not reopen the popup straight away.
	 */
	private long lastCloseTime;

	// ---- listener logic ----
	/**
	 * Listener forwarding active UUID changes to the host.
	 *
	 */
	private final Consumer<UUID> uuidListener = this::forwardUuid;

	/**
	 * Uses TabRegistry's active target as the source, while the package-private constructor lets a
	 * different supplier be injected.
	 */
	public MentionPopupController(ChatPanel host) {
		this(host, () -> TabRegistry.getInstance().getActiveSnapshot());
	}

	MentionPopupController(ChatPanel host, Supplier<GeneratedTarget> activeUuidSupplier) {
		this.host = host;
		this.activeUuidSupplier = activeUuidSupplier;
	}

	public void initialize() {
		Text textWidget = host.getEditor().getTextWidget();
		Control anchor = findAnchorControl();
		Consumer<ContextItem> onSelected = this::onItemChosen;

		// The popup only works through these callbacks, and every later method checks popup for
		// null because it is null until initialize runs.
		popup = new ContextPopup(
				new ContextHost(
						textWidget,
						anchor,
						onSelected,
						host.getSelection()::includesTab,
						host.getSelection()::isFull,
						this::hasActiveHost,
						this::onPopupClosed,
						this::onQueryChanged,
						this::resetSelectionState
				)
		);

		if (host.getOwner() != null) {
			host.getOwner().setOnChange(this::onHostRefresh);
		}
	}

	// ===================================================================
	// Popup lifecycle
	// ===================================================================

	/**
	 * Resolves the host-owned popup anchor control.
	 *
	 * @return anchor control for the popup
	 */
	private Control findAnchorControl() {
		if (host.getOwner() != null) {
			return host.getOwner().getPopupHandle();
		}
		return host.getEditor().getTextWidget();
	}

	/**
	 * The caches and the busy flag are cleared and the close time recorded before the pending
	 * mention is applied, so the edit runs on a popup that is already fully closed.
	 */
	private void onPopupClosed() {
		clearCaches();
		setLoading(false);
		lastCloseTime = System.currentTimeMillis();

		MentionToken pending = pendingMention;
		pendingMention = null;
		if (pending != null) {
			applyMention(pending);
		}
	}

	private void clearCaches() {
		openTabs = null;
		collections = null;
	}

	/**
	 * Open tabs and collections are read once per popup session, so later query changes only
	 * filter and do not reload the sources.
	 */
	private List<ContextItem> collectItems(UUID activeUuid, String query) {
		if (openTabs == null) {
			openTabs = TabFilter.listSupportedTabs().stream().map(ContextItem::of).toList();
		}
		if (collections == null) {
			collections = ContextItemCollector.collectContexts();
		}

		CompletionResult selection = TabSelectionFilter.buildSelection(openTabs, collections, query, activeUuid);
		// Primary items come before secondary ones in the result, and that order is how they reach
		// the popup groups.
		List<ContextItem> items = new ArrayList<>(selection.getPrimary().size() + selection.getSecondary().size());

		items.addAll(selection.getPrimary());
		items.addAll(selection.getSecondary());

		return items;
	}

	/**
	 * The result is discarded here, and the call only warms the caches while the popup shows its
	 * loading state. The delayed refresh then clears the caches and fills in the content.
	 */
	private void openPopup() {
		hideOwnerPopup();
		clearCaches();
		popup.openLoading();
		setLoading(true);

		UUID activeUuid = currentUuid();
		String initialQuery = pendingMention != null ? pendingMention.query() : "";
		collectItems(activeUuid, initialQuery);

		Display display = host.getEditor().getDisplay();
		if (display != null && !display.isDisposed()) {
			// The timer is scheduled only when the display is alive, because timerExec on a
			// disposed display throws.
			display.timerExec(DEBOUNCE_MS, this::refreshDelayed);
		}
	}

	private void hideOwnerPopup() {
		if (host.getOwner() != null) {
			host.getOwner().hide();
		}
	}

	/**
	 * Runs on the timer, and if the popup closed during the delay the refresh is dropped.
	 */
	private void refreshDelayed() {
		if (popup == null || !popup.isShowing()) {
			return;
		}
		clearCaches();
		String query = pendingMention != null ? pendingMention.query() : "";
		popup.show(buildPopupModel(query));
	}



	/**
	 * Does nothing when the scanned text is identical, so no empty replace command is pushed onto
	 * the editor.
	 */
	void applyMention(MentionToken mentionRange) {
		if (!isEditorEligible()) {
			return;
		}

		String text = host.getEditor().getTextWidget().getText();
		TextRanges edited = MentionScanner.findMention(text, mentionRange);

		if (edited.text().equals(text)) {
			return;
		}

		host.getEditor().execute(new EditorReplaceCommand(edited.text(), edited.caret()));
	}

	/**
	 * Returns whether the host owner exists and is active.
	 *
	 * @return {@code true} when the owner is present and active
	 */
	private boolean hasActiveHost() {
		return host.getOwner() != null && host.getOwner().isOwnerActive();
	}

	/**
	 * Refresh the active popup from host-owned lifecycle events.
	 */
	public void onHostRefresh() {
		if (popup != null) {
			popup.refresh();
		}
	}

	/**
	 * Clears both full tab selections and displayed selected-tab state.
	 *
	 */
	void resetSelectionState() {
		// Exits early when nothing was selected, which keeps listeners from being notified when no
		// change happened.
		boolean hadTabs = !host.getSelection().isTabsEmpty();
		boolean hadSelectedTab = host.getSelection().getSelectedTab().isPresent();
		boolean changed = hadTabs || hadSelectedTab;
		if (!changed) {
			return;
		}

		host.getSelection().clearTabs();
		host.getSelection().clearSelection();

		syncPopupState();
		pushItems();
		// A null argument tells the host that the whole selection was cleared rather than one item
		// toggled.
		host.getOnSelectionChanged().accept(null);
	}

	/**
	 * Refreshes popup items immediately.
	 */
	public void refreshNow() {
		if (popup != null && popup.isShowing()) {
			syncPopupState();
			pushItems();
		}
	}

	private void pushItems() {
		if (popup == null || !popup.isShowing()) {
			return;
		}
		String query = pendingMention != null ? pendingMention.query() : "";
		popup.update(buildPopupModel(query));
	}

	private void onQueryChanged(String query) {
		if (popup == null || !popup.isShowing()) {
			return;
		}

		popup.update(buildPopupModel(query));
	}

	private ContextSnapshot buildPopupModel(String query) {
		List<MentionTreeRow> items = computeItems(query);

		// The value 10 is passed unchanged to ContextSnapshot, and filtering is marked active
		// whenever the query is not blank.
		return new ContextSnapshot(
				query,
				items,
				host.getSelection().getDisplayedTabCount(),
				10,
				StringUtils.isNotBlank(query),
				host.getSelection().getDisplayedTabs()
		);
	}

	public void registerListener() {
		AiHelperService.getInstance().addCloseListener(uuidListener);
	}

	public void unregisterListener() {
		AiHelperService.getInstance().removeCloseListener(uuidListener);
	}

	public ContextPopup getPopup() {
		return popup;
	}

	public void dispose() {
		if (popup != null) {
			popup.dispose();
		}
		unregisterListener();
	}



/**
 * Checks for a detached tab, then delegates key handling to the popup when open.
 *
 * @param ke event carrying the key press
 * @param onApplyPendingBinding callback passed on to the popup
 * 
 * @return {@code true} when the key was handled by the popup
 */
	public boolean handleKeyEvent(KeyEvent ke, Runnable onApplyPendingBinding) {
		// The detached-tab check runs on every key press, but because of warningShown it does its
		// work only once until resetWarning.
		checkDetachedTab();

		if (popup != null && popup.isShowing()) {
			return popup.handleKey(ke, onApplyPendingBinding);
		}

		return false;
	}

	/**
	 * Reacts to text or caret changes while the popup is eligible.
	 */
	public void onEditorTextChanged() {
		if (!isEditorEligible()) {
			return;
		}

		Optional<MentionToken> candidate = MentionParser.parseMentionAt(
				host.getEditor().getTextWidget().getText(),
				host.getEditor().getTextWidget().getCaretPosition()
		);

		// When the caret is not on a mention the popup is closed, and pendingMention keeps its old
		// value.
		if (candidate.isEmpty()) {
			popup.close();
			return;
		}

		boolean popupOpen = popup.isShowing();
		pendingMention = candidate.get();

		if (popupOpen) {
			popup.show(buildPopupModel(candidate.get().query()));
		} else {
			openPopup();
		}
	}

	/**
	 * Reacts to the explicit trigger key.
	 *
	 * <p>Toggles popup open or close and resets any pending mention.</p>
	 */
	public void onTriggerKey() {
		if (!isEditorEligible() || popup == null) {
			return;
		}

		// Clearing here means a trigger-key open starts with an empty query and does not apply an
		// earlier mention on close.
		pendingMention = null;

		// Without the recent-close check, a trigger key that itself closed the popup would reopen
		// it at once.
		if (popup.isShowing()) {
			popup.close();
		} else if (wasRecentlyClosed()) {
			// Popup was closed moments ago: do not reopen, only clear the busy state.
			setLoading(false);
		} else {
			openPopup();
		}
	}

	private boolean wasRecentlyClosed() {
		// For example, a close at 1000 ms and a key press at 1200 ms gives a 200 ms gap, which is
		// under 250, so the popup is not reopened.
		return System.currentTimeMillis() - lastCloseTime < RECENT_CLOSE_WINDOW_MS;
	}

	private void setLoading(boolean loading) {
		if (host.getOwner() == null) {
			return;
		}

		PopupHandle handle = host.getOwner().getPopupHandle();
		if (handle != null) {
			handle.setBusy(loading);
		}
	}

	/**
	 * Collects all context items grouped by section for the popup.
	 *
	 * @param query current mention search query
	 * @return collected context item sections
	 */
	private List<MentionTreeRow> computeItems(String query) {
		UUID activeUuid = currentUuid();
		List<ContextItem> allItems = collectItems(activeUuid, query);
		List<MentionTreeRow> sections = new ArrayList<>();

		addOpenTabGroup(allItems, sections, activeUuid);
		addConnectionGroups(allItems, sections);

		return sections;
	}

	/**
	 * Resolves the active tab UUID from the MCP target or, failing that, the selected tab.
	 *
	 * @param selection active attached tab selection
	 * @param target active MCP target
	 *
	 * @return active UUID, or {@code null} when no active tab is resolved
	 */
	static UUID resolveUuid(AttachedTabSelection selection, GeneratedTarget target) {
		// A supported MCP target takes priority, and the attached selected tab is used only when
		// the target has no usable UUID.
		UUID targetUuid = uuidOf(target);
		if (targetUuid != null) {
			return targetUuid;
		}

		if (selection == null) {
			return null;
		}

		return selection.getSelectedTab().map(ContextItem::getId).orElse(null);
	}

	/**
	 * Returns the target's UUID when its connection kind is supported.
	 *
	 * @param target active MCP target
	 * 
	 * @return supported target UUID, or {@code null}
	 */
	private static UUID uuidOf(GeneratedTarget target) {
		if (target == null) {
			return null;
		}

		TabKind kind = target.getConnectionKind();
		if (kind == null) {
			return null;
		}

		if (!isSupported(kind)) {
			return null;
		}

		return target.getUuid();
	}

	private UUID currentUuid() {
		return resolveUuid(host.getSelection(), activeUuidSupplier.get());
	}

	/**
	 * Adds the first mention group for currently open tabs.
	 *
	 * @param allItems full collected item list
	 * @param sections popup sections being populated
	 * @param activeUuid UUID of the active open tab, or {@code null}
	 */
	private static void addOpenTabGroup(List<ContextItem> allItems, List<MentionTreeRow> sections, UUID activeUuid) {
		List<MentionTreeRow> tabNodes = new ArrayList<>();

		for (ContextItem open : allItems) {
			if (open.getKind() != ViewMode.TAB) {
				continue;
			}

			TabKind connectionKind = open.getConnectionKind();
			if (!isSupported(connectionKind)) {
				continue;
			}

			// A null active UUID marks no tab as active.
			boolean active = activeUuid != null && activeUuid.equals(open.getId());

			tabNodes.add(
					MentionTreeRow.of(
							describeTab(open, active),
							open,
							iconFor(connectionKind)
					)
			);
		}

		// The "Open tabs" section is left out completely when no supported tab matches, so no
		// empty group header appears.
		if (!tabNodes.isEmpty()) {
			sections.add(
					MentionTreeRow.of(
							"Open tabs",
							IconKey.RetainTabsToggled,
							tabNodes
					)
			);
		}
	}

	/**
	 * Returns whether tabs of the given connection kind can be used as context.
	 *
	 * @param kind connection kind to inspect
	 * 
	 * @return {@code true} when the kind represents a supported context source
	 */
	private static boolean isSupported(TabKind kind) {
		return SupportedTabKinds.isSupported(kind);
	}

	/**
	 * Selects the icon used for each supported context source tab.
	 *
	 * @param kind connection kind for the tab
	 * 
	 * @return icon key for the connection kind
	 */
	private static IconKey iconFor(TabKind kind) {
		if (kind == null) {
			return IconKey.OpenConnectionsTreeCollection;
		}

		return switch (kind) {
		case COLLECTION_VIEWER -> IconKey.Collection;
		case VIEW -> IconKey.OpenConnectionsTreeView;
		case AGGREGATION -> IconKey.Aggregation;
		case SQL_EDITOR -> IconKey.OpenConnectionsTreeSQLConnection;
		case INTELLISHELL -> IconKey.IntelliShell;
		default -> IconKey.OpenConnectionsTreeCollection;
		};
	}

	/**
	 * Adds the second mention group from grouped collection context sources.
	 *
	 * @param allItems full collected item list
	 * @param sections popup sections being populated
	 */
	private static void addConnectionGroups(List<ContextItem> allItems, List<MentionTreeRow> sections) {
		// LinkedHashMap at both levels keeps connections and databases in the order the items
		// arrive.
		Map<String, Map<String, List<ContextItem>>> connectionRoots = new LinkedHashMap<>();

		for (ContextItem item : allItems) {
			if (item.getKind() != ViewMode.COLLECTION) {
				continue;
			}

			// Blank names are put under placeholder labels, so all unnamed items share a single
			// group.
			String connectionName = StringUtils.defaultIfBlank(item.getConnectionName(), "(unnamed connection)");
			String databaseName = StringUtils.defaultIfBlank(item.getDatabaseName(), "(unnamed database)");

			connectionRoots
					.computeIfAbsent(connectionName, ignored -> new LinkedHashMap<>())
					.computeIfAbsent(databaseName, ignored -> new ArrayList<>())
					.add(item);
		}

		if (connectionRoots.isEmpty()) {
			return;
		}

		List<MentionTreeRow> connectionNodes = new ArrayList<>();

		connectionRoots.forEach(
				(connectionName, databaseRoots) -> connectionNodes.add(
						buildConnectionNode(connectionName, databaseRoots)
				)
		);

		sections.add(
				MentionTreeRow.of(
						"Connections",
						IconKey.OpenConnectionsTreeConnection,
						connectionNodes
				)
		);
	}

	/**
	 * Builds one connection tree node with database and collection branches.
	 *
	 * @param connectionName connection label
	 * @param preselected collection items grouped by database name
	 * 
	 * @return connection tree node
	 */
	private static MentionTreeRow buildConnectionNode(String connectionName, Map<String, List<ContextItem>> preselected) {
		List<MentionTreeRow> databaseNodes = new ArrayList<>();

		preselected.forEach(
				(databaseName, contexts) -> {
					List<MentionTreeRow> collectionNodes = contexts.stream()
							.map(
									item -> MentionTreeRow.of(
											StringUtils.defaultIfBlank(item.getCollectionName(), item.displayName()),
											item,
											IconKey.OpenConnectionsTreeCollection
									)
							)
							.toList();

					databaseNodes.add(
							MentionTreeRow.of(
									databaseName,
									IconKey.OpenConnectionsTreeDatabase,
									collectionNodes
							)
					);
				}
		);

		return MentionTreeRow.of(
				connectionName,
				IconKey.OpenConnectionsTreeConnection,
				databaseNodes
		);
	}

	/**
	 * Describes one open tab in the popup chooser.
	 *
	 * @param contextItem open tab mention item
	 * @param active whether the tab is currently active
	 * 
	 * @return user-facing tab description
	 */
	static String describeTab(ContextItem contextItem, boolean active) {
		String title = StringUtils.defaultString(contextItem.displayName());
		String connectionLabel = connectionLabel(contextItem.getConnectionKind());

		StringBuilder text = new StringBuilder();
		// Adds the kind label unless the title already starts with it. For example, "IntelliShell:
		// q1" is not prefixed again.
		if (StringUtils.isNotBlank(connectionLabel) && !startsWithIgnoreCase(title, connectionLabel)) {
			text.append(connectionLabel).append(" ");
		}
		text.append(title);

		if (StringUtils.isNotBlank(contextItem.getDatabaseName())) {
			text.append("   ").append(contextItem.getDatabaseName());

			// The collection name is added only when it differs from the display name, which
			// avoids showing the same name twice.
			if (StringUtils.isNotBlank(contextItem.getCollectionName())
					&& !contextItem.getCollectionName().equals(contextItem.displayName())) {
				text.append(" / ").append(contextItem.getCollectionName());
			}
		}

		if (active) {
			text.append("   ").append("✨ Active");
		}

		return text.toString();
	}

	private static String connectionLabel(TabKind kind) {
		if (kind == null) {
			return "";
		}

		return switch (kind) {
		case COLLECTION_VIEWER -> "Collection Viewer";
		case AGGREGATION -> "Aggregation Editor";
		case INTELLISHELL -> "IntelliShell";
		default -> "";
		};
	}

	private static boolean startsWithIgnoreCase(String value, String prefix) {
		if (value == null || prefix == null) {
			return false;
		}

		return value.length() >= prefix.length()
				&& value.substring(0, prefix.length()).equalsIgnoreCase(prefix);
	}

	private boolean isEditorEligible() {
		return popup != null
				&& !SwtUtils.isDisposed(host.getEditor())
				&& !SwtUtils.isDisposed(host.getEditor().getTextWidget());
	}

	// =========================
	// Internal helpers
	// =========================

/**
 * Updates attached context selection after the user chooses a popup item.
 *
 * <p>Toggles tab inclusion, refreshes the popup state and notifies
 * the host.</p>
 *
 * @param item the clicked context item; {@code null} is ignored
 */
	void onItemChosen(ContextItem item) {
		// A null item is ignored.
		if (item == null) {
			return;
		}

		// Snapshot current target state
		SelectionState before = snapshotState(item);

		// No-op selections only refresh the popup's attached state.
		if (skipIfUnchanged(before)) {
			return;
		}

		// Apply transition
		applyState(item, before);

		// Sync popup UI
		syncPopupState();

		host.getOnSelectionChanged().accept(item);
	}

	/**
	 * Short-circuits the toggle flow when the selection would not change.
	 *
	 * <p>When no state transition is required, this performs a lightweight popup refresh and
	 * returns {@code true} to short-circuit the normal toggle flow.</p>
	 *
	 * @param before pre-transition selection state
	 * 
	 * @return {@code true} when the transition was marked as unchanged and no work is needed
	 */
	private boolean skipIfUnchanged(SelectionState before) {
		if (!isNoOp(before)) {
			return false;
		}

		syncPopupState();
		return true;
	}

	/**
	 * Applies a toggle transition to the includeTabs selection set.
	 *
	 * @param item context item being toggled
	 * @param before pre-transition selection lookup state
	 */
	private void applyState(ContextItem item, SelectionState before) {
		// Uses includesTab from the snapshot to decide direction: an included item is removed and
		// any other item is added.
		if (before.isIncluded()) {
			host.getSelection().removeTab(item);
			return;
		}

		host.getSelection().addTab(item);
	}

	/**
	 * Captures current tab-state flags for a context item for transition evaluation.
	 *
	 * @param item context item being considered for toggle
	 * 
	 * @return immutable selection state flags
	 */
	private SelectionState snapshotState(ContextItem item) {
		boolean contained = host.getSelection().containsTab(item);
		boolean included = host.getSelection().includesTab(item);
		boolean active = matchesActive(item);

		return new SelectionState(contained, included, active);
	}

	private static boolean isNoOp(SelectionState before) {
		return before.isContained() && before.isActive();
	}

	/**
	 * Returns whether the item matches the currently selected active tab.
	 *
	 * @param item context item being compared
	 * 
	 * @return {@code true} when the item represents the current active selection
	 */
	private boolean matchesActive(ContextItem item) {
		return host.getSelection()
				.getSelectedTab()
				.map(selected -> selected.getId().equals(item.getId()))
				.orElse(false);
	}

	private void syncPopupState() {
		if (popup == null || !popup.isShowing()) {
			return;
		}

		popup.setAttachedItems(host.getSelection().getDisplayedTabs());
	}

	private void forwardUuid(UUID uuid) {
		host.getOnUuidChanged().accept(uuid);
	}

	private void checkDetachedTab() {
		// The flag is set before any checks, so the warning is considered at most once even when
		// the selection turns out to be empty.
		if (warningShown) {
			return;
		}
		warningShown = true;

		if (!hasTabsOrSelection(host.getSelection())) {
			return;
		}

		var hasConnectedTabs = !AiHelperService.getInstance().listSnapshots().isEmpty();

		if (!hasConnectedTabs) {
			showMissingTabWarning();
			host.getOnMissingTab().run();
		}
	}

	static boolean hasTabsOrSelection(AttachedTabSelection selection) {
		if (selection == null) {
			return false;
		}

		// Only TAB-kind attachments count, so attached collections alone never trigger the
		// missing-tab warning.
		boolean hasTab = selection.getTabs().stream().anyMatch(item -> item.getKind() == ViewMode.TAB);
		boolean hasSelected = selection.getSelectedDescriptor() != null;

		return hasTab || hasSelected;
	}

	private void showMissingTabWarning() {
		MessageSeverity.INSTANCE.show(host.getShell(), NotificationStyle.WARNING, ATTACHMENT_MISSING_MESSAGE);
	}

	/**
	 * Allows the detached-tab warning to be shown again.
	 *
	 */
	public void resetWarning() {
		warningShown = false;
	}
}
