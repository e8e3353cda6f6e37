/*
 * Holds the chat context: one optional working tab in selectedTab plus an ordered list of up to
 * MAX_TABS attached items, and calls the listener after each change that alters either. The UI
 * list is built on demand with the working tab first and attached items whose tab id it already
 * shows left out. Tab ids the user detached by removeTab go into pendingIds, so selectDescriptor
 * (workspace tracking) will not reselect them until an explicit user selection or a re-add.
 * updateDescriptor and refresh rebind items to live tab snapshots from AiHelperService; refresh
 * retries on the SWT display timer and finally prunes tabs that never came back.
 */
package t3.eldanex.gui.chatGPT.context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

import t3.mcp.tabs.AiHelperService;
import t3.mcp.tabs.GeneratedTarget;
import t3.utils.swt.SwtUtils;

public class AttachedTabSelection {
    /**
     * Caps the attached list only; the working tab is not counted, so a full selection can display
     * MAX_TABS + 1 entries.
     */
    public static final int MAX_TABS = 10;
    private static final int REBIND_RETRIES = 20; // attempts before unresolved tabs are pruned
    /**
     * With REBIND_RETRIES at 20 a refresh makes up to 20 attempts, the first immediately and 19
     * more after this delay each, so about 4750 ms pass before pruning.
     */
    private static final int RETRY_DELAY_MS = 250;

    /**
     * Attached items in insertion order; addTab, setTabs and setTabsAndSelection skip items equal
     * to one already present.
     */
    private final List<ContextItem> tabs = new ArrayList<>();
    // Ids of tabs the user removed; workspace tracking does not reselect them.
    private final Set<UUID> pendingIds = new HashSet<>();
    /**
     * The working tab, or null; it lives outside tabs and may share a tab id with an attached
     * entry, which listDisplayedTabs then hides.
     */
    private ContextItem selectedTab;
    /**
     * Used to stop work once the input panel is disposed and to reach the Display for retry
     * timers.
     */
    private final ChatInputPanel control;
    /**
     * Called with the added item by addTab and with null after every other change; it is invoked
     * without null checks, so it must be non-null.
     */
    private final Consumer<ContextItem> listener;

    public AttachedTabSelection(ChatInputPanel control, Consumer<ContextItem> listener) {
        this.control = control;
        this.listener = listener;
    }

    /** Returns only non-working tabs. */
    @Deprecated
    public List<ContextItem> getTabsLegacy() {
        return getTabs();
    }

    /**
     * Returns the merged tabs list shown in the UI: the working (selected) tab
     * first, followed by the other tabs without duplicate tab ids.
     */
    public List<ContextItem> getDisplayedTabs() {
        // The list is built fresh on each call, so the returned view is a snapshot that does not
        // follow later changes.
        return Collections.unmodifiableList(listDisplayedTabs());
    }

    public List<ContextItem> getTabs() {
        // Copying before wrapping gives callers a snapshot rather than a live view of the internal
        // list.
        return Collections.unmodifiableList(new ArrayList<>(tabs));
    }

    public Optional<ContextItem> getSelectedTab() {
        return Optional.ofNullable(this.selectedTab);
    }

    public boolean isFull() {
        return getTabCount() >= MAX_TABS;
    }

    /** Returns true if non-working tabs list is empty. */
    @Deprecated
    public boolean isEmpty() {
        return isTabsEmpty();
    }

    public boolean isTabsEmpty() {
        return getTabCount() == 0;
    }

    /** Returns true if merged UI list has no displayed entries. */
    public boolean isDisplayedEmpty() {
        return getDisplayedTabCount() == 0;
    }

    /** Old API: count of non-working tabs. */
    @Deprecated
    public int size() {
        return getTabCount();
    }

    /** Count of non-working tabs only. */
    public int getTabCount() {
        return tabs.size();
    }

    /** Count of merged UI tabs including any working tab. */
    public int getDisplayedTabCount() {
        return listDisplayedTabs().size();
    }

    @Deprecated
    public boolean includesTabLegacy(ContextItem item) {
        return includesTab(item);
    }

    /**
     * Checks only the attached list by equals; includesTab also looks at the working tab and
     * matches by tab id.
     */
    public boolean containsTab(ContextItem item) {
        return item != null && tabs.contains(item);
    }

    public boolean includesTab(ContextItem item) {
        if (item == null) {
            return false;
        }
        // The working tab is checked first; a null selection simply fails sameTabOrKey.
        if (sameTabOrKey(this.selectedTab, item)) {
            return true;
        }
        for (ContextItem tab : this.tabs) {
            if (sameTabOrKey(tab, item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches when left has a tab id equal to right's, even if other fields differ, else falls
     * back to equals; right must be non-null, as includesTab ensures.
     */
    private boolean sameTabOrKey(ContextItem left, ContextItem right) {
        if (left == null) return false;
        // Items without a tab id match only by equality.
        return (left.tabId() != null && Objects.equals(left.tabId(), right.tabId()))
                || Objects.equals(left, right);
    }

    @Deprecated
    public boolean addTabLegacy(ContextItem item) {
        return addTab(item);
    }

    /**
     * Returns false for null, for an item equal to an attached one, or when MAX_TABS are attached;
     * on success the tab id leaves pendingIds so workspace tracking may select it again.
     */
    public boolean addTab(ContextItem item) {
        if (!canAddTab(item)) {
            return false;
        }
        tabs.add(item);
        untrack(item);
        listener.accept(item);
        return true;
    }

    private boolean canAddTab(ContextItem item) {
        if (null == item) {
            return false;
        }
        if (tabs.contains(item)) {
            return false;
        }
        return getTabCount() < MAX_TABS;
    }

    @Deprecated
    public boolean removeTabLegacy(ContextItem item) {
        return removeTab(item);
    }

    /**
     * Only an actual removal records the tab id in pendingIds and fires the listener.
     */
    public boolean removeTab(ContextItem item) {
        if (null == item) {
            return false;
        }

        boolean removed = tabs.remove(item);
        if (removed) {
            track(item);
            listener.accept(null);
        }
        return removed;
    }

    @Deprecated
    public void clearTabsLegacy() {
        clearTabs();
    }

    /**
     * pendingIds is cleared even when the list is already empty; the listener fires only when
     * items were removed, and the working tab is left as is.
     */
    public void clearTabs() {
        if (getTabCount() == 0) {
            pendingIds.clear();
            return;
        }
        tabs.clear();
        pendingIds.clear();
        listener.accept(null);
    }

    @Deprecated
    public boolean setTabsLegacy(List<ContextItem> list) {
        return setTabs(list);
    }

    /**
     * Normalizes first and compares element-wise with the current list; on a match nothing
     * changes, pendingIds included. The working tab is never touched here.
     */
    public boolean setTabs(List<ContextItem> targets) {
        List<ContextItem> tabItems = normalizeTabs(targets);
        if (getTabs().equals(tabItems)) {
            return false;
        }

        tabs.clear();
        pendingIds.clear();

        for (ContextItem item : tabItems) {
            if (tabs.contains(item)) {
                continue;
            }
            tabs.add(item);
        }
        listener.accept(null);
        return true;
    }

    /**
     * The selection passes through selectableTab, so passing a non-TAB item, for example a
     * collection, clears the working tab; a change in either the list or the selection triggers
     * the rewrite.
     */
    public boolean setTabsAndSelection(List<ContextItem> targets, ContextItem selectedItem) {
        List<ContextItem> tabItems = normalizeTabs(targets);
        ContextItem selection = selectableTab(selectedItem);

        boolean changed = !tabs.equals(tabItems) || !Objects.equals(selectedTab, selection);
        if (!changed) {
            return false;
        }

        tabs.clear();
        pendingIds.clear();
        selectedTab = selection;
        for (ContextItem item : tabItems) {
            if (tabs.contains(item)) {
                continue;
            }
            tabs.add(item);
        }
        listener.accept(null);
        return true;
    }

    private ContextItem selectableTab(ContextItem item) {
        if (item == null) {
            return null;
        }
        if (item.kind() != ViewMode.TAB) {
            return null;
        }
        return item;
    }

    /**
     * Drops nulls and equal duplicates, keeps first occurrences in order and stops once MAX_TABS
     * are kept: twelve distinct items yield the first ten. Null or empty input gives an immutable
     * empty list.
     */
    private static List<ContextItem> normalizeTabs(List<ContextItem> targets) {
        if (null == targets || targets.isEmpty()) {
            return List.of();
        }

        List<ContextItem> tabs = new ArrayList<>();
        Set<ContextItem> unique = new LinkedHashSet<>();
        for (ContextItem item : targets) {
            if (null == item) {
                continue;
            }
            if (unique.contains(item)) {
                continue;
            }
            if (tabs.size() >= MAX_TABS) {
                break;
            }

            unique.add(item);
            tabs.add(item);
        }
        return tabs;
    }

    /** Returns active (enabled) tabs from the merged UI list. */
    @Deprecated
    public List<ContextItem> getActiveTabsLegacy() {
        return getActiveDisplayedTabs();
    }

    /** Returns all enabled tabs in the tabs list. */
    public List<ContextItem> getActiveTabs() {
        // Attached items only; getActiveDisplayedTabs also includes an enabled working tab, placed
        // first.
        return getTabs().stream().filter(ContextItem::enabled).toList();
    }

    /** Returns active tabs from the merged UI list (including working selection). */
    public List<ContextItem> getActiveDisplayedTabs() {
        return getDisplayedTabs().stream().filter(ContextItem::enabled).toList();
    }

    public GeneratedTarget getSelectedDescriptor() {
        // Converts the working tab through toDescriptor, or yields null when there is none.
        return getSelectedTab().map(AttachedTabSelection::toDescriptor).orElse(null);
    }

    public void selectDescriptorLegacy(GeneratedTarget descriptor) {
        selectDescriptor(descriptor);
    }

    /**
     * Uses WORKSPACE_TRACKING, so a tab the user removed is not reselected by this path.
     */
    public boolean selectDescriptor(GeneratedTarget descriptor) {
        return selectDescriptorWithMode(descriptor, SelectionOrigin.WORKSPACE_TRACKING);
    }

    /**
     * A null descriptor clears the selection. A descriptor whose tab id equals the current one is
     * ignored even if its metadata differ. A tracked id needs EXPLICIT_USER_SELECTION: after
     * removeTab(X), selectDescriptor(X) returns false, while the explicit mode selects X and
     * removes it from pendingIds.
     */
    public boolean selectDescriptorWithMode(GeneratedTarget descriptor, SelectionOrigin mode) {
        if (null == descriptor) {
            return clearSelection();
        }
        ContextItem item = ContextItem.from(descriptor);
        if (isSelected(item)) {
            return false;
        }
        if (isTracked(item)) {
            if (!shouldSelectExplicitly(item, mode)) {
                return false;
            }
            untrack(item);
        }
        this.selectedTab = item;
        listener.accept(null);
        return true;
    }

    /**
     * A null mode is handled as WORKSPACE_TRACKING.
     */
    private boolean shouldSelectExplicitly(ContextItem item, SelectionOrigin mode) {
        if (!isTracked(item)) {
            return false;
        }
        return switch (mode != null ? mode : SelectionOrigin.WORKSPACE_TRACKING) {
            case EXPLICIT_USER_SELECTION -> true;
            case WORKSPACE_TRACKING -> false;
        };
    }

    /**
     * Only TAB-kind items with a tab id can be tracked; anything else is never held back.
     */
    private boolean isTracked(ContextItem item) {
        return isTrackable(item) && pendingIds.contains(item.tabId());
    }

    /**
     * Returns false without notifying when nothing is selected.
     */
    public boolean clearSelection() {
        if (null == this.selectedTab) {
            return false;
        }

        this.selectedTab = null;
        listener.accept(null);
        return true;
    }

    /**
     * Looks only at the item's enabled flag, not at whether it is attached or selected.
     */
    public boolean isActiveTab(ContextItem item) {
        return item != null && item.enabled();
    }

    /**
     * A blank or whitespace-only url counts as absent.
     */
    public boolean hasUrl(GeneratedTarget descriptor) {
        return descriptor != null && StringUtils.isNotBlank(descriptor.url());
    }

    /**
     * Clears the selection if it belongs to the given connection ID, then removes
     * all non-working tabs of that connection.
     */
    public boolean removeByConnectionId(UUID connectionIdRaw) {
        if (null == connectionIdRaw) {
            return false;
        }
        // Connection ids on items are strings, so the UUID is compared in its string form; items
        // with a null connection id never match.
        String connectionId = connectionIdRaw.toString();
        boolean clearedSelection = clearSelectionByConnectionId(connectionId);
        boolean removed = tabs.removeIf(item -> StringUtils.equals(item.connectionId(), connectionId));
        // Clearing the selection and removing tabs together still fire the listener once.
        if (removed || clearedSelection) {
            listener.accept(null);
        }
        return removed || clearedSelection;
    }

    private boolean clearSelectionByConnectionId(String connectionId) {
        if (null == this.selectedTab) {
            return false;
        }
        if (StringUtils.equals(this.selectedTab.connectionId(), connectionId)) {
            this.selectedTab = null;
            return true;
        }
        return false;
    }

    /**
     * Detaches a tab by ID and fires listener only when UI state changed.
     */
    public void detachTabId(UUID tabId) {
        // While the control or its parent is disposed the call is ignored entirely, pendingIds
        // included.
        if (isUpdatesPaused()) {
            return;
        }
        boolean changed = forgetTabId(tabId);
        // removeIf sits before the || so it runs even when the selection was already cleared; it
        // only removes TAB-kind entries with this id.
        changed = tabs.removeIf(item -> matchesTabId(item, tabId)) || changed;
        if (changed) {
            listener.accept(null);
        }
    }

    /**
     * Rebinds cached context items when a live MCP tab updates its metadata.
     */
    public boolean updateDescriptor(GeneratedTarget updated) {
        // Builds one replacement from the descriptor and applies it to the working tab and every
        // matching attached entry.
        if (updated == null || updated.tabId() == null) {
            return false;
        }
        UUID tabId = updated.tabId();
        ContextItem replacement = ContextItem.from(updated);
        boolean changed = rebindSelection(tabId, replacement);
        // rebindTabs comes before the || so attached entries are rebound even when the selection
        // already changed.
        changed = rebindTabs(tabId, replacement) || changed;

        if (changed) {
            listener.accept(null);
        }
        return changed;
    }

    private boolean rebindSelection(UUID tabId, ContextItem replacement) {
        if (!matchesTabId(this.selectedTab, tabId)) {
            return false;
        }
        // Skipping identical items avoids firing the listener for updates that carry no new
        // metadata.
        if (isSameTab(this.selectedTab, replacement)) {
            return false;
        }
        this.selectedTab = replacement;
        return true;
    }

    private boolean rebindTabs(UUID tabId, ContextItem replacement) {
        boolean changed = false;
        for (int i = 0; i < tabs.size(); i++) {
            ContextItem current = tabs.get(i);
            // Each matching entry is replaced in place, so its position in the list stays the
            // same.
            if (!matchesTabId(current, tabId) || isSameTab(current, replacement)) {
                continue;
            }
            tabs.set(i, replacement);
            changed = true;
        }
        return changed;
    }

    /**
     * The id leaves pendingIds whether or not it is selected; the selection is cleared on a tab-id
     * match without checking its kind.
     */
    private boolean forgetTabId(UUID tabId) {
        pendingIds.remove(tabId);
        if (null == this.selectedTab) {
            return false;
        }
        if (!Objects.equals(this.selectedTab.tabId(), tabId)) {
            return false;
        }
        this.selectedTab = null;
        return true;
    }

    private static boolean matchesTabId(ContextItem item, UUID tabId) {
        return item != null
                && item.kind() == ViewMode.TAB
                && Objects.equals(item.tabId(), tabId);
    }

    /**
     * Compares kind, tab id, connection id, name and type, resource, url, target type and display
     * name; fields outside these, such as enabled, are not compared, so an update differing only
     * there is not applied.
     */
    private static boolean isSameTab(ContextItem left, ContextItem right) {
        if (left == right) {
            return true;
        }
        if (left == null || right == null) {
            return false;
        }
        return sameIdentity(left, right)
                && sameConnection(left, right)
                && sameEndpoint(left, right)
                && sameDisplayName(left, right);
    }

    private static boolean sameIdentity(ContextItem left, ContextItem right) {
        return left.kind() == right.kind()
                && Objects.equals(left.tabId(), right.tabId());
    }

    private static boolean sameConnection(ContextItem left, ContextItem right) {
        return Objects.equals(left.connectionId(), right.connectionId())
                && Objects.equals(left.connectionName(), right.connectionName())
                && left.connectionType() == right.connectionType();
    }

    private static boolean sameEndpoint(ContextItem left, ContextItem right) {
        return Objects.equals(left.resource(), right.resource())
                && Objects.equals(left.url(), right.url())
                && left.targetType() == right.targetType();
    }

    private static boolean sameDisplayName(ContextItem left, ContextItem right) {
        return Objects.equals(left.displayName(), right.displayName());
    }

    private static boolean isTrackable(ContextItem item) {
        return item != null
                && item.kind() == ViewMode.TAB
                && item.tabId() != null;
    }

    private void untrack(ContextItem item) {
        if (!isTrackable(item)) {
            return;
        }
        pendingIds.remove(item.tabId());
    }

    private void track(ContextItem item) {
        if (!isTrackable(item)) {
            return;
        }
        pendingIds.add(item.tabId());
    }

    /**
     * Short-circuits on a disposed control before asking for its parent.
     */
    private boolean isUpdatesPaused() {
        return SwtUtils.isDisposed(control)
                || SwtUtils.isDisposed(control.getParent());
    }


    /**
     * Retries stay allowed for the whole run.
     */
    public void refresh() {
        refreshWhen(() -> true);
    }

    public void refreshWhen(BooleanSupplier allowRetries) {
        // Without any TAB-kind item, for example only collections attached, no snapshot is
        // queried.
        if (!hasTabs()) {
            return;
        }
        refreshWithRetries(REBIND_RETRIES, allowRetries);
    }

    /** Returns true when the selection or any non-working entry is a tab. */
    private boolean hasTabs() {
        if (this.selectedTab != null && this.selectedTab.kind() == ViewMode.TAB) {
            return true;
        }
        return tabs.stream().anyMatch(x -> x.kind() == ViewMode.TAB);
    }

    /**
     * Disposal and the supplier are checked before every attempt, timer retries included, so a
     * supplier that turns false stops pending retries; a null supplier never stops them.
     */
    private void refreshWithRetries(int remainingAttempts, BooleanSupplier allowRetries) {
        if (SwtUtils.isDisposed(control)) {
            return;
        }
        if (allowRetries != null && !allowRetries.getAsBoolean()) {
            return;
        }

        ResolutionState state = resolveAttachments();
        if (evaluateResolution(state, remainingAttempts, allowRetries)) {
            listener.accept(null);
        }
    }

    /** Returns true when the caller should fire a listener update. */
    private boolean evaluateResolution(
            ResolutionState state,
            int remainingAttempts,
            BooleanSupplier allowRetries) {
        // Resolved runs report only whether something was rebound. Unresolved runs with attempts
        // left schedule another try. On the last attempt stale tabs are pruned.
        if (!state.unresolved()) {
            return state.changed();
        }
        if (remainingAttempts > 1) {
            scheduleRetry(remainingAttempts, allowRetries);
            return state.changed();
        }
        // If this final attempt rebound something, the || short-circuits and no pruning happens in
        // this run.
        return state.changed() || logPrunedTabs();
    }

    /** Returns true when at least one stale tab was removed. */
    private boolean logPrunedTabs() {
        int pruned = pruneUnresolvedTabs();
        if (pruned <= 0) {
            return false;
        }
        Logger.info("Pruned {} unresolved AI Helper attached tab selection(s) after rebind retries exhausted.", pruned);
        return true;
    }

    /** Rebinds stale attachments and returns whether anything changed or is still unresolved. */
    private ResolutionState resolveAttachments() {
        // Descriptors already held by a live item are removed first, so a stale item can only bind
        // to a descriptor nobody else uses.
        List<GeneratedTarget> descriptors = AiHelperService.getInstance().listSnapshots();
        Set<UUID> liveTabIds = collectIds(descriptors);
        List<GeneratedTarget> remaining = new ArrayList<>(descriptors);
        removeMatchedDescriptors(remaining, liveTabIds);

        // The working tab binds before attached tabs and so gets the first pick of remaining
        // descriptors.
        ResolutionState selectedState = bindSelected(liveTabIds, remaining);
        ResolutionState tabState = bindTabs(liveTabIds, remaining);

        return new ResolutionState(
                selectedState.changed() || tabState.changed(),
                selectedState.unresolved() || tabState.unresolved());
    }

    private ResolutionState bindSelected(Set<UUID> liveTabIds, List<GeneratedTarget> newDescriptors) {
        if (!isSelectedStale(liveTabIds)) {
            return new ResolutionState(false, false);
        }

        Optional<GeneratedTarget> match = findMatchingDescriptor(this.selectedTab, newDescriptors);
        if (match.isEmpty()) {
            return new ResolutionState(false, true);
        }
        boolean changed = applySelection(this.selectedTab, match.get());
        // Removing the bound descriptor keeps a later stale tab from claiming the same one.
        removeDescriptor(newDescriptors, match.get().tabId());
        return new ResolutionState(changed, false);
    }

    private ResolutionState bindTabs(Set<UUID> liveTabIds, List<GeneratedTarget> newDescriptors) {
        boolean changed = false;
        boolean hasUnresolved = false;
        for (int i = 0; i < tabs.size(); i++) {
            ContextItem item = tabs.get(i);
            // Non-TAB items and tabs whose id is still live need no rebinding.
            if (item.kind() != ViewMode.TAB || isTabInSet(item, liveTabIds)) {
                continue;
            }

            Optional<GeneratedTarget> match = findMatchingDescriptor(item, newDescriptors);
            if (match.isEmpty()) {
                hasUnresolved = true;
                continue;
            }

            // replaceTab comes before the || so every stale entry is processed.
            changed = replaceTab(i, item, match.get()) || changed;
            removeDescriptor(newDescriptors, match.get().tabId());
        }
        return new ResolutionState(changed, hasUnresolved);
    }

    private boolean applySelection(ContextItem current, GeneratedTarget descriptor) {
        ContextItem replacement = ContextItem.from(descriptor);
        // Uses ContextItem equality; an identical rebuilt item leaves the state and the changed
        // flag untouched.
        if (Objects.equals(current, replacement)) {
            return false;
        }
        this.selectedTab = replacement;
        return true;
    }

    private boolean replaceTab(int index, ContextItem current, GeneratedTarget descriptor) {
        ContextItem replacement = ContextItem.from(descriptor);
        if (Objects.equals(current, replacement)) {
            return false;
        }
        tabs.set(index, replacement);
        return true;
    }

    /** Returns count of pruned items when rebind retries are exhausted. */
    private int pruneUnresolvedTabs() {
        // Takes a fresh snapshot, so a tab that came back since the last attempt is kept. A stale
        // working tab plus two stale attached tabs returns 3.
        List<GeneratedTarget> descriptors = AiHelperService.getInstance().listSnapshots();
        Set<UUID> liveTabIds = collectIds(descriptors);

        int removed = 0;
        if (isSelectedStale(liveTabIds)) {
            this.selectedTab = null;
            removed++;
        }

        int initial = tabs.size();
        // Only TAB-kind entries can be pruned; collections and other kinds always stay.
        tabs.removeIf(item -> {
            if (item.kind() != ViewMode.TAB) {
                return false;
            }
            return !isTabInSet(item, liveTabIds);
        });
        removed += (initial - tabs.size());

        return removed;
    }

    private boolean isSelectedStale(Set<UUID> liveTabIds) {
        return this.selectedTab != null
                && this.selectedTab.kind() == ViewMode.TAB
                && !isTabInSet(this.selectedTab, liveTabIds);
    }

    private static Set<UUID> collectIds(List<GeneratedTarget> descriptors) {
        Set<UUID> ids = new HashSet<>();
        for (GeneratedTarget descriptor : descriptors) {
            ids.add(descriptor.tabId());
        }
        return ids;
    }

    /**
     * Removes one descriptor per live-bound item, leaving only unclaimed snapshots for rebinding.
     */
    private void removeMatchedDescriptors(List<GeneratedTarget> descriptors, Set<UUID> liveTabIds) {
        if (isTabInSet(this.selectedTab, liveTabIds)) {
            removeDescriptor(descriptors, this.selectedTab.tabId());
        }
        for (ContextItem item : this.tabs) {
            if (!isTabInSet(item, liveTabIds)) {
                continue;
            }
            removeDescriptor(descriptors, item.tabId());
        }
    }

    private static void removeDescriptor(List<GeneratedTarget> descriptors, UUID tabId) {
        for (int i = 0; i < descriptors.size(); i++) {
            if (Objects.equals(descriptors.get(i).tabId(), tabId)) {
                // Only the first match is removed; returning right away avoids stepping over the
                // shifted index.
                descriptors.remove(i);
                return;
            }
        }
    }

    private static boolean isTabInSet(ContextItem item, Set<UUID> liveTabIds) {
        if (null == item || item.kind() != ViewMode.TAB) {
            return false;
        }
        return liveTabIds.contains(item.tabId());
    }

    /**
     * The retry runs on the display thread with one attempt fewer; a null or disposed Display ends
     * the chain without pruning.
     */
    private void scheduleRetry(int remainingAttempts, BooleanSupplier allowRetries) {
        if (remainingAttempts <= 1) {
            return;
        }

        Display display = control.getDisplay();
        if (null == display || display.isDisposed()) {
            return;
        }

        display.timerExec(RETRY_DELAY_MS, () -> refreshWithRetries(remainingAttempts - 1, allowRetries));
    }

    /**
     * Candidates must match target type, connection id, resource and url; among them one whose
     * title equals the item's display name wins, else the first in snapshot order. Candidates
     * titled A and B with display name B yield B.
     */
    private Optional<GeneratedTarget> findMatchingDescriptor(ContextItem item, List<GeneratedTarget> descriptors) {
        List<GeneratedTarget> matches = descriptors.stream()
                .filter(descriptor -> matchesDescriptor(item, descriptor))
                .toList();
        if (matches.isEmpty()) {
            return Optional.empty();
        }

        return matches.stream()
                .filter(descriptor -> StringUtils.equals(descriptor.title(), item.displayName()))
                .findFirst()
                .or(() -> Optional.of(matches.get(0)));
    }

    private boolean matchesDescriptor(ContextItem item, GeneratedTarget descriptor) {
        if (null == item || null == descriptor) {
            return false;
        }
        // StringUtils.equals treats two nulls as equal, so missing values on both sides still
        // match.
        return item.targetType() == descriptor.targetType()
                && StringUtils.equals(item.connectionId(), descriptor.connectionId())
                && StringUtils.equals(item.resource(), descriptor.resource())
                && StringUtils.equals(item.url(), descriptor.url());
    }

    /**
     * Same as clearSelection, but the change result is discarded.
     */
    public void resetSelection() {
        clearSelection();
    }

    private boolean isSelected(ContextItem item) {
        // Compares tab ids only; item must be non-null, and two null ids count as selected.
        return this.selectedTab != null && Objects.equals(this.selectedTab.tabId(), item.tabId());
    }

    /**
     * Working tab first, then attached items whose tab id is new; items without a tab id are
     * always added. With a selection of id A and tabs [A, B, C], the result is [selection, B, C].
     */
    private List<ContextItem> listDisplayedTabs() {
        List<ContextItem> displayed = new ArrayList<>(tabs.size() + 1);
        Set<UUID> seen = new LinkedHashSet<>();
        if (this.selectedTab != null) {
            displayed.add(this.selectedTab);
            seen.add(this.selectedTab.tabId());
        }
        for (ContextItem item : this.tabs) {
            if (item.tabId() == null || seen.add(item.tabId())) {
                displayed.add(item);
            }
        }
        return displayed;
    }

    /**
     * The enabled flag and kind are not carried into the descriptor.
     */
    private static GeneratedTarget toDescriptor(ContextItem item) {
        return new GeneratedTarget(
                item.tabId(),
                item.displayName(),
                item.targetType(),
                item.connectionType(),
                item.connectionId(),
                item.connectionName(),
                item.resource(),
                item.url());
    }

    /** The working tab, or {@code null}. */
    public ContextItem getCurrentTab() {
        return selectedTab;
    }

    /** The attached collections. */
    public List<ContextItem> getCollections() {
        // Only attached collections; the working tab is never included.
        return tabs.stream().filter(item -> item.kind() == ViewMode.COLLECTION).toList();
    }

    /** The working tab, which stays while the context is locked. */
    public Optional<ContextItem> getLockedTab() {
        return getSelectedTab();
    }

    /** Everything that goes with a question: the enabled working and attached tabs. */
    public List<ContextItem> getSelectedItems() {
        return getActiveDisplayedTabs();
    }
}
