/*
 * Implements a collection tab that shows and queries the documents of one database collection. It
 * adds a read-only lock, alias lookup, saved-query load and save, and a prompt for unsaved changes
 * on top of ActivatableTool. A new tab is built through create(), which runs the private
 * constructor and then finishInit(). A saved tab is rebuilt by the package constructor from a
 * CollectionTabFeature holder, which replays the holder once the connection is restored.
 * saveState() writes the keys that constructor reads back, among them "query.database",
 * "query.collection" and, through writeState, "readOnlyLock".
 */
package app.eldanex.gui;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

import t3.eldanex.gui.query.SavedQueriesTab;
import t3.eldanex.gui.query.saved.SavedQueryStore;
import t3.eldanex.gui.saved.QueryContext;
import t3.eldanex.gui.tour.FeatureTour;
import app.utils.CTabUtils;
import app.utils.Feature;
import app.utils.FeatureFlag;
import app.utils.PermissionChecker;
import app.utils.SaveAware;
import app.utils.SavePromptOptions;
import app.utils.TabType;
import t3.utils.actions.MenuAction;
import app.utils.connman.MongoServerConnection;
import app.utils.docsview.ReadOnlyMode;
import app.utils.docsview.NotificationMode;
import t3.utils.editing.AliasResolver;
import t3.utils.editing.UnsavedEditor;
import t3.utils.gui.CloseableScriptTab;
import t3.utils.gui.connection.SaveChoice;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.gui.connection.UnsavedChangesPrompt;
import t3.utils.connlist.DatabaseNode;
import t3.utils.connlist.RevealTarget;
import t3.utils.queries.bookmarks.manager.ConnectionKind;
import t3.utils.query.QueryDefinition;
import t3.utils.settings.AiSettingsChecker;
import t3.utils.settings.keys.SettingKey;
import t3.utils.state.CompositeBase;
import t3.utils.state.CompositeKind;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.tabs.TabItem;

/**
 * Documents data view tab.
 */
public final class CollectionTab extends ActivatableTool
        implements SaveAware, CloseableScriptTab, SavedQueriesTab {

    private static final String TAB_NAME = "CollectionTab";
    private AliasResolver aliasResolver;
    /**
     * Holds the read-only lock chosen by the user or read from saved state; when it holds nothing,
     * getFlagOr falls back to getDefaultReadOnly(), both when the lock is applied and when it is
     * saved.
     */
    private final OptionalFlag readOnlyLock = new OptionalFlag();

    /**
     * Private so new tabs are only built through create(), which calls finishInit() before handing
     * the instance out.
     */
    private CollectionTab(Composite parent, final AppWindow appWindow,
            final MongoServerConnection connection, final TabItem tab, final String database,
            final String collection) {
        super(parent, appWindow, connection, tab, database, collection);

        var fonts = AppWindow.getInstance().getFonts();
        fonts.register(this);
        // Unregisters on dispose so the font registry keeps no reference to a closed tab.
        addDisposeListener(e -> AppWindow.getInstance().getFonts().unregister(this));

        updateTabTooltip();

        // Initialize controls
        createControls();

        this.aliasResolver = new AliasResolver();

        // With deferred loading, load() is posted to the end of the UI event queue so the
        // constructor returns first; the isDisposed check covers a tab closed before the runnable
        // runs, and needsLoad is cleared just before loading.
        if (AiSettingsChecker.getInstance().isDeferredLoad()) {
            Display.getCurrent().asyncExec(() -> {
                if (isDisposed()) {
                    return;
                }
                this.needsLoad = false;
                load();
            });
        }

        // Runs last because the tour steps highlight the query editor, results pane, toolbar and
        // status bar that createControls() built.
        showFeatureTour();
    }

    /**
     * Restores a saved tab; the connection starts as null and is supplied later by
     * restoreConnection. Target and query are applied once right away, and again inside
     * runWhenReady after resetView(), so they are set again after that reset.
     */
    CollectionTab(CollectionTabFeature holder, CompositeKind state) {
        super((Composite) state.get("parent"), (AppWindow) state.get("appWindow"), null,
                (TabItem) state.get("tabItem"),
                (String) holder.get("query.database"), (String) holder.get("query.collection"));

        updateTabTooltip();
        restoreTarget(holder);
        restoreQuery(holder);
        readState(holder);
        restoreColumns(holder);
        restoreView(holder);
        // Called once the connection is back; the rest of the restore waits for runWhenReady, then
        // the collection is opened on that connection.
        restoreConnection(holder, connection -> {
            getParent().redraw();
            runWhenReady(() -> {
                this.connectionState.apply(connection);
                restoreLayout(holder);
                applyReadOnlyLock();
                resetView();
                restoreTarget(holder);
                restoreSort(holder);
                restoreQuery(holder);
                restoreSelection();

                super.openCollection(connection,
                        (String) holder.get("query.database"), (String) holder.get("query.collection"), true);

                onRestored();
            });
        });
        this.aliasResolver = new AliasResolver();

        // The AI helper panel is reopened only under the legacy flag; a holder without the key
        // counts as collapsed.
        if (FeatureFlag.AI_HELPER_LEGACY.isEnabled()) {
            boolean aiHelperExpanded = holder.getOrDefault("aiHelperExpanded", false);
            if (aiHelperExpanded) {
                showAiHelper();
            }
        }

        restoreOptions(holder);
    }

    /**
     * Factory for new tabs: the constructor builds the controls and finishInit() completes setup
     * before the tab is returned.
     */
    public static CollectionTab create(Composite parent, final AppWindow ah, final MongoServerConnection cd,
            final TabItem tab, final String database, final String collection) {
        var instance = new CollectionTab(parent, ah, cd, tab, database, collection);
        instance.finishInit();
        return instance;
    }

    @Override
    protected void updateTabTooltip() {
        // Returns early while the tab item is missing or disposed, so callers need not check it
        // first.
        TabItem ti = getTabItem();
        if (SwtUtils.isNullOrDisposed(ti)) {
            return;
        }

        CTabUtils.setTabTooltip(ti, TabType.COLLECTION,
                StyledLabels.styledLabel(getConnection(),
                        this.database),
                StyledLabels.styledValue(getConnection(),
                        this.database, this.collection));
    }

    /**
     * Returns the alias unchanged when the resolver has no target for it.
     */
    @Override
    protected String resolveAlias(String alias) {
        String target = this.aliasResolver.resolve(alias);
        return target == null ? alias : target;
    }

    /**
     * When the READ_ONLY_LOCK feature is available, any change of read-only mode clears the stored
     * lock, so later reads of the lock fall back to getDefaultReadOnly().
     */
    @Override
    protected void onReadOnlyChanged(ReadOnlyMode m, NotificationMode u) {
        super.onReadOnlyChanged(m, u);
        if (PermissionChecker.hasFeature(Feature.READ_ONLY_LOCK)) {
            this.readOnlyLock.clearFlag();
        }
    }

    @Override
    protected void applyReadOnlyLock() {
        // Applies the stored lock, or the default when none is stored, without notifying the user;
        // it refreshes the view only when auto-refresh is on.
        onReadOnlyChanged(
                ReadOnlyMode.of(this.readOnlyLock.getFlagOr(this.getDefaultReadOnly())),
                NotificationMode.SILENT);
        if (AiSettingsChecker.getInstance().isAutoRefresh()) {
            refresh();
        }
    }

    /**
     * Setting a title makes promptUnsaved use its shorter text without the close-shortcut hint;
     * the result is whatever proceed holds after the prompt.
     */
    @Override
    public boolean confirmSave() {
        SavePromptOptions options = new SavePromptOptions();
        options.title = "Save Changes ?";
        promptUnsaved(options);
        return options.proceed;
    }

    /**
     * File > Load query: the saved find query the user picks is shown and run in this tab, as the
     * Open Query dialog (OpenBookmarkDialog) opens it in a collection tab.
     */
    @Override
    public void loadQuery() {
        // Only QueryDefinition entries are listed; because names are added in this order, a list
        // index maps straight to an index in queries.
        List<QueryContext> queries = SavedQueryStore.getSavedQueries().stream()
                .filter(QueryDefinition.class::isInstance).toList();
        // A one-element array lets the selection listener record the picked index; -1 means
        // nothing was picked.
        int[] picked = { -1 };
        int button = MessageDialogs.showCustomChoice(getShell(), "Load query", parent -> {
            org.eclipse.swt.widgets.List list = new org.eclipse.swt.widgets.List(parent,
                    SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
            queries.forEach(query -> list.add(query.getName()));
            list.addListener(SWT.Selection, e -> picked[0] = list.getSelectionIndex());
            return list;
        }, MessageDialog.NONE, new String[] { "Load", "Cancel" }, 0);
        // Loads only when the first button was pressed and a row is selected; Cancel, closing the
        // dialog or an empty pick does nothing.
        if (button == 0 && picked[0] >= 0) {
            setItem(queries.get(picked[0]), true);
        }
    }

    /** File > Save query: what the Save Query button does. */
    @Override
    public void saveQuery() {
        save();
    }

    /** File > Save query as: the query saved as a new saved query, under the name the user gives. */
    @Override
    public void saveQueryAs() {
        // Pre-fills a name derived from the current query and checks the entered name with the
        // validator from ConnectionKind.
        InputDialog dialog = new InputDialog(getShell(), "Save query as", "Name of the query:",
                suggestName(getQueryHolder().getQuery()), ConnectionKind.createValidator());
        if (dialog.open() == Window.OK) {
            persistQuery(new QueryDefinition("{}"), dialog.getValue().trim());
        }
    }

    /**
     * Sets the split size again from getSplitSize() before the base class handles the change.
     */
    @Override
    public void onSplitChanged(int left, int right, boolean weights) {
        setSplitSize(getSplitSize());
        super.onSplitChanged(left, right, weights);
    }

    @Override
    protected void writeState(CompositeBase cb) {
        // Writes the effective lock, so a tab that has no stored flag saves its default.
        cb.put("readOnlyLock", this.readOnlyLock.getFlagOr(this.getDefaultReadOnly()));
        super.writeState(cb);
    }

    @Override
    protected void readState(CompositeBase cb) {
        // The base state is read first; only state saved with version 2 or later carries
        // readOnlyLock, and a missing or non-true value reads as false. The toolbar button is
        // synced only if it exists.
        super.readState(cb);
        if (cb.getLoadedVersion() >= 2) {
            boolean lock = Boolean.TRUE.equals(cb.get("readOnlyLock"));
            this.readOnlyLock.setFlag(lock);
            if (!SwtUtils.isNullOrDisposed(this.readOnlyButton)) {
                this.readOnlyButton.setSelection(lock);
            }
        }
    }

    @Override
    public void promptUnsaved(SavePromptOptions options) {
        // A DISCARD_ALL answer given earlier leaves discardAll set, so every later call with the
        // same options returns without prompting.
        if (options.discardAll) {
            return;
        }

        // Yields the first unsaved JSON editor and the total count; that editor gets focus so the
        // user sees what is affected.
        Pair<UnsavedEditor, Integer> result = findUnsavedEditors();
        UnsavedEditor editor = result.getFirst();
        int count = result.getSecond();
        if (editor != null) {
            editor.focus();
            // Wording follows the count: with 3 editors the message is "3 JSON editors have
            // unsaved changes." and the button reads "Discard All Unsaved Changes".
            String dbs = count == 1 ? "editor has" : "editors have";
            String btnText = count == 1 ? "Discard Unsaved Changes" : "Discard All Unsaved Changes";
            int i = MessageDialogs.showChoice(editor.getShell(), "JSON",
                    count + " JSON " + dbs + " unsaved changes.",
                    3, new String[] { btnText, "Cancel Closing" }, 0);
            // proceed is true only for the discard button (index 0).
            options.proceed = i == 0;
        }

        if (this.hasQuery()) {
            SaveChoice result2 = SaveChoice.DISCARD;

            String qName = this.getQueryHolder().getQuery().getName();
            // A blank or missing query name is shown as "Current query"; otherwise, for example,
            // "Query 'top users'".
            String qText = StringUtils.isBlank(qName) ? "Current query" : "Query '" + qName + "'";
            String discardShortcut = MenuAction.MAIN_MENU_VIEW_CLOSE_TAB_NO_PROMPT
                    .formatFirstKeyCombination();
            String text;
            String title;
            // A caller-supplied title, as confirmSave gives, selects the short text; otherwise the
            // close text adds the no-prompt shortcut, and the title reads "Close 3 tabs" when
            // options.multiple is set with count 3.
            if (StringUtils.isNotEmpty(options.title)) {
                title = options.title;
                text = """
                        %s contains unsaved changes.

                        Would you like to save the changes now?
                        """.formatted(qText);
            } else {
                text = """
                        %s contains unsaved changes.

                        Would you like to save the changes now?

                        (Use %s to close a tab without being prompted to save.)"""
                        .formatted(qText, discardShortcut);
                title = options.multiple ? "Close " + options.count + " tabs" : "Close tab";
            }
            result2 = UnsavedChangesPrompt.promptSave(this.getShell(), title, text,
                    options.multiple);

            // Every choice except SAVE is folded into DISCARD here, so only SAVE reaches
            // persistQuery below; DISCARD_ALL also sets discardAll, and CANCEL also clears proceed
            // and sets cancelled, which stops the closing.
            switch (result2) {
            case SAVE:
                break;
            case DISCARD:
                result2 = SaveChoice.DISCARD;
                break;
            case DISCARD_ALL:
                result2 = SaveChoice.DISCARD;
                options.discardAll = true;
                break;
            case CANCEL:
                result2 = SaveChoice.DISCARD;
                options.proceed = false;
                options.cancelled = true;
                break;
            }
            // Saves under the name suggested from the current query, without asking for one.
            if (result2 == SaveChoice.SAVE) {
                persistQuery(this.getQueryHolder().getQuery(), suggestName(this.getQueryHolder().getQuery()));
            }

        }
    }

    /**
     * Closing during application exit is always allowed; any other close depends on canCloseNow().
     */
    @Override
    public boolean canClose(boolean fromExit) {
        if (fromExit) {
            return true;
        }

        return canCloseNow();
    }

    /**
     * Acts only when the rename matches this tab's connection id, database name and collection
     * name; null arguments are ignored. Name, tooltip, target and title are then updated to the
     * new name n.
     */
    @Override
    public void onCollectionRenamed(MongoServerConnection con, DatabaseNode cls, RevealTarget target,
            String n) {
        TabItem ti = getTabItem();
        if (SwtUtils.isNullOrDisposed(ti)) {
            return;
        }

        if (con == null || cls == null || target == null
                || !getConnection().getId().equals(con.getId()) || !getDatabaseName().equals(cls.getName())
                || !getCollectionName().equals(target.getName())) {
            return;
        }

        setName(n);
        CTabUtils.setTabTooltip(ti, TabType.COLLECTION,
                StyledStrings.describe(cls.getName(), cls.getAlias()),
                StyledStrings.describe(n, target.getAlias()));
        setTarget(cls.getName(), n);
        refreshTitle();
    }

    /**
     * A null collection c stands for a change to the whole database and matches this tab whenever
     * the connection and database match.
     */
    @Override
    public void onCollectionChanged(MongoServerConnection con, String d, String c) {
        if (con == null) {
            return;
        }

        if (getConnectionId() != null
                && getConnectionId().equals(con.getConnectionId())
                && getDatabaseName() != null && getDatabaseName().equals(d)
                && (c == null || getCollectionName() != null && getCollectionName().equals(c))) {
            reload();
            setTarget(this.database, this.collection);
        }
    }

    /**
     * Shows the feature tour at most once: it is skipped for the "A" value of the FeatureTour
     * setting or when the preference is already 1. The preference is written before the tour is
     * shown.
     */
    private void showFeatureTour() {
        if (AiSettingsChecker.getInstance().getSetting(SettingKey.FeatureTour)
                .equals("A")) {
            return;
        }
        if (AiSettingsChecker.getInstance().getPreferences().getInt("feature_tour_collection_tab") == 1) {
            // feature tour was already shown
            return;
        }

        AiSettingsChecker.getInstance().getPreferences().putInt("feature_tour_collection_tab", 1);
        FeatureTour.show(getShell());

        // Step 0 restarts the tour and step 5 finishes it; steps 1 to 4 each highlight one control
        // and pass it to the step. start() is called before steps 1 to 5 are added.
        FeatureTour.getInstance().addStep(0, () -> FeatureTour.getInstance().start(), null);
        getShell().addControlListener(new SidebarResizeListener(this));
        FeatureTour.getInstance().start();

        FeatureTour.getInstance().addStep(1,
                () -> FeatureTour.getInstance().highlightQueryEditor(this.queryEditor),
                this.queryEditor);
        FeatureTour.getInstance().addStep(2,
                () -> FeatureTour.getInstance().highlightResults(this.resultsPane),
                this.resultsPane);
        FeatureTour.getInstance().addStep(3,
                () -> FeatureTour.getInstance().highlightToolbar(this.toolbar),
                this.toolbar);
        FeatureTour.getInstance().addStep(4,
                () -> FeatureTour.getInstance().highlightStatus(this.statusBar),
                this.statusBar);

        // Finish the tour
        FeatureTour.getInstance().addStep(5, () -> FeatureTour.getInstance().finish(), null);
    }

    /**
     * Collects the tab state for restoring. The database and collection keys written here are the
     * ones the restoring constructor reads, and extraState, when present, is added last.
     */
    public CollectionTabFeature saveState() {
        var h = new CollectionTabFeature();
        saveTarget(h);
        saveQuery(h);
        saveFilters(h);
        saveColumns(h);
        saveView(h);
        saveSort(h);
        saveExtras(h);
        writeState(h);
        saveLayout(h);
        h.put("query.database", this.getDatabaseName());
        h.put("query.collection", this.getCollectionName());
        saveOptions(h);
        if (this.extraState != null) {
            h.putAll(this.extraState);
        }
        return h;
    }

    /**
     * Tab state is always a fresh snapshot from saveState().
     */
    @Override
    public CompositeBase getState() {
        return saveState();
    }
}
