/*
 * Shows the stored functions of one database's system.js collection in a list and edits them in
 * tabs. Toolbar buttons, menu items and listeners call the panel's methods. Each method claims a
 * single busy flag through tryBeginCommand, then calls FunctionDataService with success and
 * failure callbacks. Those callbacks release the flag through endCommand or showError, then update
 * the list or the tabs and notify the status panel. The onFunction methods refresh the list and
 * close tabs whose names are gone. The panel and its tabs can be captured into a FunctionMemento
 * and rebuilt from it.
 */
package t3.eldanex.gui.storedfunctions;

import com.google.common.base.Strings;
import com.mongodb.MongoCommandException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.ActionTarget;
import app.eldanex.gui.AppWindow;
import app.eldanex.gui.DatabaseInfoBar;
import app.eldanex.gui.RestoreErrorPanel;
import app.eldanex.gui.TreeNodeType;
import app.eldanex.gui.WindowOpener;
import app.utils.ApplyPlanner;
import app.utils.AskQuestionFactory;
import app.utils.TabCloseGuard;
import app.utils.SavePromptOptions;
import app.utils.TabSnapshot;
import app.utils.connman.MongoServerConnection;
import t3.utils.gui.ConnectionId;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.state.CompositeBase;
import t3.utils.state.CompositeKind;
import t3.utils.state.CompositeRegistry;
import t3.utils.state.Restorable;
import t3.utils.query.FunctionDataService;
import t3.utils.swt.BaseTabFolder;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.DetailsSash;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.ToolBarFinder;
import t3.utils.swt.ViewerState;
import t3.utils.swt.tabs.ConnectionInfo;
import t3.utils.swt.tabs.TabContent;

@SuppressWarnings({"rawtypes", "unchecked"})
public final class FunctionManagerPanel extends ConnectionInfo implements ApplyPlanner, ConnectionId, AskQuestionFactory {
	public static final String ADD_EDIT_TITLE = "Add / Edit Stored Functions";
	public static final String STORED_FUNCTIONS_TITLE = "Stored Functions";

	protected final AppWindow appWindow;
	protected final FunctionDataService dataService;
	protected final String database;

	protected DetailsSash splitPane;
	private DatabaseInfoBar collectionManager;
	// Fetch date of the function list currently shown; updateFunctionList drops any result dated
	// earlier than this.
	protected Date lastUpdated = new Date();
	// Names from the last applied fetch; saves consult it to decide whether an overwrite
	// confirmation is prepared.
	protected List functionNames = new ArrayList<>();
	protected org.eclipse.swt.widgets.List functionList;

	protected BaseTabFolder tabFolder;
	protected Label statusLabel;

	// Added to every editor tab item, so closing a tab refreshes the window's actions while the
	// window is idle.
	private final DisposeListener tabDisposeListener;

	// Single busy flag shared by all commands: while it is set, tryBeginCommand refuses to start
	// another command and names this message instead.
	protected boolean commandInProgress = false;
	protected String progressMessage = null;

	protected final FocusListener focusListener = new PanelFocusListener(this);
	// One instance serves both the context-menu Remove item and the toolbar Remove button.
	protected final SelectionListener removeListener = new RemoveFunctionListener(this);

	private static final String VIEW_ID = "StoredJSManager";

	// Factory that calls onCreated only after construction has finished.
	public static FunctionManagerPanel create(Composite parent, AppWindow window, MongoServerConnection connection,
			String dbName) {
		FunctionManagerPanel manager = new FunctionManagerPanel(parent, window, connection, dbName);
		manager.onCreated();
		return manager;
	}

	public FunctionManagerPanel(Composite parent, AppWindow window, MongoServerConnection connection, String dbName) {
		super(parent, 0, connection);
		appWindow = window;
		dataService = window.getMongoApp().getFunctionDataService();
		database = dbName;

		// Listener for tab disposals
		tabDisposeListener = e -> {
			if (window.isIdle()) {
				refreshState();
			}
		};

		setLayout(GridLayoutBuilder.builder().build());
		setLayoutData(GridDataBuilder.builder().fill(true, true).build());

		// Listener for focus
		addFocusListener(focusListener);

		// Order matters: createListPane builds statusLabel, which endCommand writes to, and when a
		// connection exists it also starts the first list fetch.
		createManager();
		createToolBar(this);
		createListPane();

		endCommand();
	}

	// Rebuilds a panel from a memento. The connection is null at first, so no list is fetched
	// during construction. Tabs are recreated from the memento, and once the connection is
	// restored the info bar is updated and a refresh is scheduled.
	FunctionManagerPanel(FunctionMemento memento, CompositeKind kind) {
		this((Composite) kind.get("parent"), (AppWindow) kind.get("appWindow"),
				null, (String) memento.get("database"));

		restoreTabs(memento);
		restoreConnection(memento, (Consumer<MongoServerConnection>) connection -> {
			collectionManager.updateConnection(connection);
			getParent().redraw();
			runLater(this::refresh);
		});
	}

	protected void setCommandInProgress(boolean inProgress, String message) {
		commandInProgress = inProgress;
		// A null message becomes empty. A non-blank message such as "Loading f1" shows as "
		// Loading f1...  ", and a blank one clears the label.
		progressMessage = Strings.nullToEmpty(message);

		Logger.debug("commandInProgress = " + commandInProgress + " (" + progressMessage + ")");

		if (!isDisposed()) {
			if (StringUtils.isBlank(progressMessage)) {
				statusLabel.setText("");
			} else {
				statusLabel.setText(" " + progressMessage + "...  ");
			}

			// Lays out the label's parent again so the changed text width takes effect.
			statusLabel.getParent().layout();
		}
	}

	protected void beginCommand(String message) {
		setCommandInProgress(true, message);
	}

	protected void endCommand() {
		setCommandInProgress(false, "");
	}

	// Returns true when the caller must stop, because another command is running; an info dialog
	// names that command and nothing starts. Returns false after marking this command as running,
	// and the caller then owes an endCommand, which its success callback or showError provides.
	protected boolean tryBeginCommand(String message) {
		if (commandInProgress) {
			MessageDialogs.showInfo(getShell(), "In progress",
					"Another operation (" + progressMessage + ") is still in progress");
			return true;
		} else {
			beginCommand(message);
			return false;
		}
	}

	public void renameFunction(String selectedFunc) {
		String newFuncName = FunctionDialogs.askNewName(getShell(), selectedFunc);

		// A null name means the dialog was cancelled.
		if (newFuncName == null) {
			return;
		}

		doRenameFunction(selectedFunc, newFuncName);
	}

	public void doRenameFunction(String selectedFunc, String newFuncName) {
		if (tryBeginCommand("Renaming " + selectedFunc + " to " + newFuncName)) {
			return;
		}

		// The callback receives whether the rename went through: true notifies the status panel,
		// and false refreshes the list instead.
		dataService.renameFunction(getConnection(), database, selectedFunc, newFuncName,
				FunctionDialogs.confirmOverwrite(getShell(), "Rename function"), saved -> {
					endCommand();

					if (saved) {
						appWindow.getStatusPanel().notifyRenamed(new ActionTarget(getConnection(), database),
								selectedFunc, newFuncName);
					} else {
						refreshFunctionList();
					}
				}, this::showError);
	}

	@Override
	public void refresh() {
		refreshFunctionList();
	}

	public void refreshFunctionList() {
		if (tryBeginCommand("Fetching function list")) {
			return;
		}

		// The callback gets the fetch date along with the names, so updateFunctionList can discard
		// results that arrive out of order.
		dataService.fetchFunctionList(getConnection(), database, (funcList, date) -> {
			endCommand();
			updateFunctionList(funcList, date);
		}, this::showError);
	}

	private List<FunctionEditorTab> getOpenFunctionTabs() {
		List<FunctionEditorTab> openTabs = new ArrayList<>();

		for (CTabItem item : tabFolder.getItems()) {
			Control control = item.getControl();
			if (control instanceof FunctionEditorTab && !control.isDisposed()) {
				openTabs.add((FunctionEditorTab) control);
			}
		}

		return openTabs;
	}

	// Selects the tab already editing this saved name if there is one. Otherwise, including for a
	// null name, the function is fetched into a new tab.
	public void selectOrLoadFunction(String selectedFunc) {
		if (selectedFunc != null) {
			List tabs = getOpenFunctionTabs();

			for (Iterator iter = tabs.iterator(); iter.hasNext();) {
				FunctionEditorTab editor = (FunctionEditorTab) iter.next();
				if (selectedFunc.equals(editor.functionName)) {
					tabFolder.setSelection(editor.tabItem);
					return;
				}
			}
		}

		loadFunction(selectedFunc);
	}

	public void loadFunction(String selectedFunc) {
		if (tryBeginCommand("Loading " + selectedFunc)) {
			return;
		}

		dataService.fetchFunction(getConnection(), database, selectedFunc, func -> {
			endCommand();
			openFunctionTab(selectedFunc, func);
		}, this::showError);
	}

	// Names that already have an open tab are dropped before fetching; if all of them are open,
	// the command ends without a fetch. Example: selecting f1 and f2 while f1 is open fetches only
	// f2.
	public void loadFunctions(List functions) {
		if (tryBeginCommand("Loading " + functions.size() + " functions")) {
			return;
		}

		List remaining = new ArrayList(functions);

		for (Iterator iter = getOpenFunctionTabs().iterator(); iter.hasNext();) {
			FunctionEditorTab tab = (FunctionEditorTab) iter.next();
			tabFolder.setSelection(tab.tabItem);
			remaining.remove(tab.functionName);
		}

		if (remaining.isEmpty()) {
			endCommand();
			return;
		}

		dataService.fetchFunctions(getConnection(), database, remaining, funcMap -> {
			endCommand();

			FunctionEditorTab lastTab = null;

			// Each returned function gets its own tab. Names still left in remaining afterwards
			// were not returned, and they trigger a single error dialog.
			for (Iterator iter = funcMap.keySet().iterator(); iter.hasNext();) {
				String funcName = (String) iter.next();
				FunctionEditorTab tab = FunctionEditorTab.create(this, tabFolder, funcName,
						funcMap.get(funcName));

				lastTab = tab;

				tab.tabItem.addDisposeListener(tabDisposeListener);
				remaining.remove(funcName);
				refreshState();
			}

			// The last tab created ends up selected.
			if (lastTab != null) {
				tabFolder.setSelection(lastTab.tabItem);
			}

			if (!remaining.isEmpty()) {
				FunctionDialogs.showError(getShell(), "Could not load some of the functions");
			}
		}, this::showError);
	}

	public void confirmRemoveFunction(String selectedFunc) {
		// Confirmation comes first, so a declined dialog never touches the busy flag.
		if (FunctionDialogs.confirmRemove(getShell(), selectedFunc)) {
			if (tryBeginCommand("Removing " + selectedFunc)) {
				return;
			}

			dataService.deleteFunction(getConnection(), database, selectedFunc, () -> {
				endCommand();
				appWindow.getStatusPanel().notifyRemoved(new ActionTarget(getConnection(), database),
						Collections.singletonList(selectedFunc));
			}, this::showError);
		}
	}

	public void onFunctionRemoved(String functionName) {
		refreshFunctionList();
	}

	// Tabs still holding the old name are closed; the list refresh brings in the new name.
	public void onFunctionRenamed(String oldName, String newName) {
		refreshFunctionList();
		closeTabsFor(Collections.singletonList(oldName));
	}

	public void onFunctionsRemoved(List functions) {
		refreshFunctionList();
		closeTabsFor(functions);
	}

	// Matches on each tab's saved name, not on the text in its name field.
	public void closeTabsFor(List functionNames) {
		getOpenFunctionTabs().stream().filter(m -> functionNames.contains(m.functionName)).forEach(
				FunctionEditorTab::closeTab);
	}

	// Unlike confirmRemoveFunction, the dialog shows the whole selection formatted as one list,
	// and the status panel receives all the names in a single notification.
	public void removeFunctions(List selection) {
		String message = FunctionDialogs.formatFunctionList(selection);

		if (FunctionDialogs.confirmRemove(getShell(), message)) {
			if (tryBeginCommand("Removing multiple functions")) {
				return;
			}

			dataService.deleteFunctions(getConnection(), database, selection, () -> {
				endCommand();
				appWindow.getStatusPanel().notifyRemoved(new ActionTarget(getConnection(), database), selection);
			}, this::showError);
		}
	}

	protected void createListPane() {
		splitPane = new DetailsSash(this, SWT.HORIZONTAL);
		splitPane.setLayoutData(GridDataBuilder.builder().fill(true, true).build());

		createFunctionListPane(splitPane);

		Composite composite = new Composite(splitPane, SWT.NONE);
		composite.setLayout(GridLayoutBuilder.builder().build());
		composite.setLayoutData(GridDataBuilder.builder().fill(true, true).build());

		createTabFolder(composite);

		Composite panel = SwtUtils.createPane(composite, 1, true, true, true, true);
		statusLabel = new Label(panel, SWT.NONE);
		statusLabel.setLayoutData(
				GridDataBuilder.hintBuilder().alignment(SWT.LEFT, SWT.CENTER).fill(true, false).build());
		statusLabel.setText(" ");

		// Relative weights of 25 to 85 give the list about 23% of the width and the tab area the
		// rest.
		splitPane.setWeights(new int[]{25, 85});

		// Without a connection, as during a memento restore, the list keeps its placeholder until
		// the connection is restored and refresh runs.
		if (getConnection() != null) {
			refreshFunctionList();
		}
	}

	protected void createTabFolder(Composite composite) {
		tabFolder = new BaseTabFolder(composite, true);
		tabFolder.setLayoutData(GridDataBuilder.builder().fill(true, true).build());
		tabFolder.addFocusListener(focusListener);
		tabFolder.addSelectionListener(new TabSelectionListener(this));
		tabFolder.addCTabFolder2Listener(new TabCloseGuard());
	}

	// Visits only tabs with unsaved changes and lets each one prompt in turn. discardAll skips all
	// prompts, and a cancel stops the remaining ones.
	@Override
	public void prepareClose(SavePromptOptions options) {
		if (options.discardAll) {
			return;
		}

		List<FunctionEditorTab> tabs = getOpenFunctionTabs().stream().filter(m -> m.hasUnsavedChanges()).collect(
				Collectors.toList());

		if (tabs.size() > 0) {
			// Activates this panel before any prompt appears.
			SwtUtils.activate(this);
		}

		if (tabs.size() > 1) {
			// Set when more than one tab has changes; the same options object is then passed to
			// each tab's prompt.
			options.multiple = true;
		}

		for (FunctionEditorTab item : tabs) {
			if (options.cancelled) {
				break;
			}

			if (!item.isDisposed()) {
				item.prepareClose(options);
			}
		}
	}

	protected void createFunctionListPane(Composite composite) {
		Composite c = new Composite(composite, SWT.NONE);
		c.setLayout(GridLayoutBuilder.builder().build());
		c.setLayoutData(GridDataBuilder.builder().fill(true, true).build());
		// Multi-selection lets Edit and Remove act on several names at once.
		functionList = new org.eclipse.swt.widgets.List(c, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		functionList.addMouseListener(new FunctionListMouseListener(this));
		functionList.setLayoutData(GridDataBuilder.builder().fill(true, true).build());
		functionList.addFocusListener(focusListener);
		// Starts disabled with a placeholder entry. updateFunctionList enables the list only for a
		// non-empty result, so the Edit action, which checks isEnabled, ignores the placeholder.
		functionList.setEnabled(false);
		functionList.add("Loading...");

		final Menu menu = new Menu(functionList);
		MenuItem editFunction = new MenuItem(menu, SWT.NONE);
		editFunction.setText("Edit selected function(s)");
		editFunction.setImage(IconRegistry.getImage(IconKey.Edit));
		editFunction.addSelectionListener(new EditSelectionListener(this));

		MenuItem removeFunction = new MenuItem(menu, SWT.NONE);
		removeFunction.setText("Remove selected function(s)");
		removeFunction.setImage(IconRegistry.getImage(IconKey.Remove));
		removeFunction.addSelectionListener(removeListener);

		MenuItem renameFunction = new MenuItem(menu, SWT.NONE);
		renameFunction.setText("Rename selected function");
		renameFunction.setImage(IconRegistry.getImage(IconKey.Blank));
		renameFunction.addSelectionListener(new RenameFunctionListener(this));
		functionList.setMenu(menu);
	}

	// Applies a fetched list only when its date is not earlier than the one shown and the widget
	// still exists. Example: if a refresh dated T2 was applied and a slower one dated T1 returns
	// afterwards, the T1 list is dropped.
	protected void updateFunctionList(List functionNames, Date lastUpdated) {
		synchronized (this.lastUpdated) {
			if (lastUpdated.compareTo(this.lastUpdated) >= 0 && !functionList.isDisposed()) {
				this.functionNames = functionNames;
				functionList.removeAll();
				functionNames.forEach((Consumer<String>) functionList::add);
				List<FunctionEditorTab> openTabs = getOpenFunctionTabs();

				// Tabs whose saved name is no longer in the fetched list are closed. A new tab
				// with no saved name yet stays open.
				openTabs.stream().filter(i -> i.functionName != null && !functionNames.contains(i.functionName)).forEach(
						FunctionEditorTab::closeTab);
				this.lastUpdated = lastUpdated;
				// An empty result shows a hint entry, and the setEnabled call below leaves the
				// widget disabled.
				if (functionNames.isEmpty()) {
					functionList.add("Click (+) to add a function.");
				} else {
					functionList.setToolTipText(String.format(
							"Functions stored in this database.%nDouble-click on a function name to open it."));
				}

				functionList.setEnabled(!functionNames.isEmpty());
			}
		}
	}

	protected void createManager() {
		// The info bar shows this database and the system.js collection. The connection refresh is
		// skipped while there is no connection yet.
		collectionManager = DatabaseInfoBar.create(this, getConnection(), getDatabaseName(), getCollectionName(),
				TreeNodeType.COLLECTION, Optional.empty());

		if (getConnection() != null) {
			collectionManager.refreshConnection(getConnection());
		}

		collectionManager.setDatabaseText(database);
		collectionManager.setCollection("system.js");
	}

	protected void createToolBar(Composite parent) {
		// The toolbar comes from ToolBarFinder for this parent; the add, remove and refresh
		// buttons are appended to it.
		ToolBar toolBar = (ToolBar) ToolBarFinder.INSTANCE.find(parent);
		toolBar.setLayoutData(GridDataBuilder.builder().fill(true, false).build());
		toolBar.addFocusListener(focusListener);

		ToolItem addTool = new ToolItem(toolBar, SWT.PUSH);
		addTool.setImage(IconRegistry.getImage(IconKey.Add));
		addTool.setToolTipText("Add a new function to the collection");
		addTool.addSelectionListener(new AddFunctionListener(this));

		ToolItem removeTool = new ToolItem(toolBar, SWT.PUSH);
		removeTool.setImage(IconRegistry.getImage(IconKey.Remove));
		removeTool.setToolTipText("Remove selected functions from the database");
		removeTool.addSelectionListener(removeListener);
		new ToolItem(toolBar, SWT.SEPARATOR);

		ToolItem refreshTool = new ToolItem(toolBar, SWT.PUSH);
		refreshTool.setImage(IconRegistry.getImage(IconKey.Refresh));
		refreshTool.setToolTipText("Refresh the list of functions from the database");
		refreshTool.addSelectionListener(new RefreshFunctionListener(this));
	}

	// Shared by single loads and new tabs: the tab gets the dispose listener, is selected, and the
	// window state is refreshed.
	final void openFunctionTab(String functionName, String functionText) {
		FunctionEditorTab tab = FunctionEditorTab.create(this, tabFolder, functionName, functionText);
		tab.tabItem.addDisposeListener(tabDisposeListener);
		tabFolder.setSelection(tab.tabItem);
		refreshState();
	}

	// A null name and body give an empty editor. Its first save counts as a rename, because the
	// edited name differs from the null saved name.
	public void openNewFunctionTab() {
		openFunctionTab(null, null);
	}

	// Does nothing for a tab with no saved name. On success the tab takes the body from the
	// database, its saved name is reset, its dirty flag is cleared and the list is refreshed. On
	// failure the error is shown and the tab is closed.
	public void reloadFunction(final FunctionEditorTab tab) {
		if (tab.functionName != null) {
			if (tryBeginCommand("Loading function " + tab.functionName)) {
				return;
			}

			dataService.fetchFunction(getConnection(), database, tab.functionName, func -> {
				endCommand();
				refreshFunctionList();
				tab.setLoadedBody(func);
				tab.setSavedName(tab.functionName);
				tab.setDirty(false);
				tab.markLoaded();
				tab.refreshState();
			}, e -> {
				showError(e);
				tab.closeTab();
			});
		}
	}

	// After a confirmed delete, the tab item is disposed, the status panel is notified and a
	// success dialog is shown.
	public void deleteFunction(final FunctionEditorTab tab) {
		if (tab.functionName != null) {
			if (FunctionDialogs.confirmRemove(getShell(), tab.functionName)) {
				if (tryBeginCommand("Removing " + tab.functionName)) {
					return;
				}

				dataService.deleteFunction(getConnection(), database, tab.functionName, () -> {
					endCommand();
					tab.setDirty(true);
					tab.tabItem.dispose();
					appWindow.getStatusPanel().notifyRemoved(new ActionTarget(getConnection(), database),
							Collections.singletonList(tab.functionName));
					MessageDialogs.showChoiceWithLabel(getShell(), "Success", String.format(
							"The following function has been successfully removed from the database:%n%n%s",
							tab.functionName), 2,
							this.getClass() + "success_delete", new String[]{IDialogConstants.OK_LABEL}, 0, -1);
				}, this::showError);
			}
		}
	}

	// Asynchronous save from an editor tab. The name in the tab's field is validated first; an
	// invalid name shows its error without starting a command.
	public void saveFunction(final FunctionEditorTab tab) {
		String actualFunctionName = tab.getEditedName();
		boolean isFunctionRenamed = !actualFunctionName.equals(tab.functionName);
		ViewerState nameValidator = new ViewerState();
		String error = nameValidator.isValid(actualFunctionName);

		if (error != null) {
			FunctionDialogs.showError(getShell(), error);
			return;
		}
		String message;

		// Example: a tab saved as f1 whose field now reads f2 reports "Saving f1 as f2", while a
		// new tab reports only its new name.
		if (isFunctionRenamed && tab.functionName != null) {
			message = "Saving " + tab.functionName + " as " + actualFunctionName;
		} else {
			message = "Saving " + actualFunctionName;
		}

		if (tryBeginCommand(message)) {
			return;
		}

		BooleanSupplier confirmationSupplier = null;

		// A confirmation is prepared for a rename, including the first save of a new tab whose
		// saved name is null, or when the name already appears in the last fetched list; otherwise
		// null is passed.
		if (isFunctionRenamed || functionNames.contains(actualFunctionName)) {
			confirmationSupplier = FunctionDialogs.confirmOverwrite(getShell(), "Save function");
		}

		String functionText = tab.getEditedBody();

		// A null body aborts here, and the busy flag is released directly because no callback will
		// run.
		if (functionText == null) {
			endCommand();
			return;
		}

		dataService.saveFunctionAsync(getConnection(), database, actualFunctionName, functionText,
				confirmationSupplier, saved -> {
					endCommand();
					// Open tabs whose name field shows the saved name are marked dirty; the saved
					// branch below then clears the saving tab's own flag.
					getOpenFunctionTabs().stream().filter(i -> i.getEditedName().equals(actualFunctionName) && !i.equals(
							this)).forEach(m -> {
								m.setDirty(true);
								m.refreshState();
							});

					// The panel may have been disposed while the save ran, in which case the tab
					// updates are skipped.
					if (!isDisposed()) {
						if (saved) {
							tab.functionName = actualFunctionName;
							tab.setDirty(false);
							// The second argument is true only for bodies longer than 5000
							// characters.
							tab.setBody(functionText, functionText.length() > 5000);
							tab.revertButton.setEnabled(true);
							tab.saveButton.setEnabled(true);
							tab.refreshState();
							appWindow.getStatusPanel().notifySaved(new ActionTarget(getConnection(), database),
									actualFunctionName);
						} else {
							// A false result refreshes the list instead of updating the tab.
							refreshFunctionList();
						}
					}

				}, this::showError);
	}

	// Synchronous variant that returns whether the save happened and does not use the busy flag.
	// IllegalArgumentException and MongoCommandException are shown in a dialog and give false;
	// other exceptions propagate to the caller.
	public boolean saveFunctionNow(

			final FunctionEditorTab tab) {
		String itemName = tab.getEditedName();
		boolean isNameChanged = !itemName.equals(tab.functionName);
		ViewerState nameValidator = new ViewerState();
		String error = nameValidator.isValid(itemName);

		if (error != null) {
			FunctionDialogs.showError(getShell(), error);
			return false;
		}

		BooleanSupplier confirmSupp = null;

		if (isNameChanged || functionNames.contains(itemName)) {
			confirmSupp = FunctionDialogs.confirmOverwrite(getShell(), "Save function");
		}

		String functionBody = tab.getEditedBody();

		if (functionBody == null) {
			return false;
		}

		boolean saved;

		try {
			saved = dataService.saveFunction(getConnection(), database, itemName, functionBody, confirmSupp);
		} catch (IllegalArgumentException | MongoCommandException e) {
			FunctionDialogs.showException(getShell(), e);
			return false;
		}

		if (saved) {
			getOpenFunctionTabs().stream().filter(i -> i.getEditedName().equals(itemName) && !i.equals(this)).forEach(
					m -> {
						m.setDirty(true);
						m.refreshState();
					});
			tab.functionName = itemName;
			tab.setDirty(false);
			tab.setBody(functionBody, functionBody.length() > 5000);
			tab.revertButton.setEnabled(true);
			tab.saveButton.setEnabled(true);
			tab.refreshState();
			appWindow.getStatusPanel().notifySaved(new ActionTarget(getConnection(), database), itemName);
		} else {
			// The service declined the save, so the list is reloaded to match the database.
			refreshFunctionList();
		}

		return saved;
	}

	// Every failure callback in this class ends here, so the busy flag is released after the error
	// dialog.
	protected void showError(Throwable e) {
		FunctionDialogs.showException(getShell(), e);
		endCommand();
	}

	@Override
	public String getDatabaseName() {
		return database;
	}

	@Override
	public String getCollectionName() {
		return dataService.getCollectionName();
	}

	protected void refreshWindowState() {
		WindowOpener.show(appWindow, getShell());
	}

	/** Brings the window's actions up to date, for example after a tab opened or closed. */
	void refreshState() {
		if (!isDisposed()) {
			refreshWindowState();
		}
	}

	void handleTabSelection() {
		refreshState();
	}

	/** The Save action of an editor tab. */
	void tabSelected(FunctionEditorTab tab) {
		saveFunction(tab);
	}

	@Override
	public CTabFolder getTabFolder() {
		return tabFolder;
	}

	// Captures the info bar, the database name, the base state and then one entry per editor tab
	// under "tabs"; the memento constructor reads "database" and "tabs" back.
	final public FunctionMemento captureState() {
		FunctionMemento memento = new FunctionMemento();
		captureEditorState(memento);
		memento.put("database", database);
		saveBaseState(memento);
		captureTabs(memento);
		return memento;
	}

	private void captureTabs(FunctionMemento memento) {
		List tabs = new ArrayList();
		CTabItem[] items = tabFolder.getItems();
		for (int i = 0; i < items.length; i++) {
			CTabItem item = items[i];
			// Only tab items that hold a FunctionEditorTab are captured; any other item is
			// skipped.
			if (!(item.getControl() instanceof FunctionEditorTab)) {
				continue;
			}
			FunctionEditorTab tab = (FunctionEditorTab) item.getControl();
			// Each tab's own state is extended with its current field name and with whether it is
			// the selected tab.
			Map state = tab.saveState(memento);
			state.put("text", tab.getEditedName());
			state.put("selected", tabFolder.getSelection() == item);
			tabs.add(state);
		}
		memento.put("tabs", tabs);
	}

	// Each captured state becomes a new tab item that is registered for dispose handling like a
	// normally opened tab; its content is built later by restoreTab.
	private void restoreTabs(FunctionMemento memento) {
		List<Map> states = (List<Map>) memento.get("tabs");

		for (Map state : states) {
			TabSnapshot snapshot = new TabSnapshot(state);
			CTabItem item = SwtUtils.createTabItem(tabFolder, SWT.NONE);
			item.addDisposeListener(tabDisposeListener);

			restoreTab(item, snapshot);
		}
	}

	protected void restoreTab(CTabItem item, TabSnapshot snapshot) {
		CTabFolder tabFolder = item.getParent();
		item.setShowClose(true);
		// Deferred: the descriptor is found by the snapshot's id and the tab content is created
		// from it. If creation yields null, an error panel fills the tab instead. The selected
		// flag reselects the tab that was active at capture time.
		runLater(() -> {
			CompositeBase descriptor = CompositeRegistry.getInstance().findDescriptor(
					(String) snapshot.get("id"));
			CompositeKind kind = new CompositeKind("owner", this, "parent",
					tabFolder, "tabItem", item, "text",
					snapshot.get("text"));
			TabContent control = Restorable.create(TabContent.class, descriptor, kind);

			if (control == null) {
				control = RestoreErrorPanel.create(tabFolder, descriptor, kind);
			}

			item.setControl(control);

			if ((Boolean) snapshot.get("selected")) {
				tabFolder.setSelection(item);
			}

		});
	}

	private void captureEditorState(FunctionMemento memento) {
		memento.setInfoBar(collectionManager);
	}

	@Override
	public CompositeBase getState() {
		return captureState();
	}
}
