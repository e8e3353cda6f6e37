package t3.eldanex.gui.querybuilder;

import app.eldanex.gui.AppWindow;
import app.utils.docsview.DocsPanel;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import app.utils.BackgroundTask;
import app.utils.connman.MongoServerConnection;
import app.utils.connman.ProgressMonitor;
import app.utils.connman.mongodb.MongoClientBuilder;
import t3.eldanex.gui.saved.QueryContext;
import t3.tools.ShellProcessFactory;
import t3.utils.actions.MenuAction;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.keys.KeyBindings;
import t3.utils.shell.ShellCommand;
import t3.utils.shell.ShellOutput;
import t3.utils.shell.ShellSession;
import t3.utils.shell.ShellStatus;
import t3.utils.state.CompositeBase;
import t3.utils.state.CompositeKind;
import t3.utils.state.Restorable;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.tabs.ConnectionInfo;
import t3.utils.swt.tabs.DTabFolder;
import t3.utils.swt.tabs.TabItem;

/**
 * The IntelliShell tab: a mongo shell script run by mongosh (started for the tab's connection and
 * database) with the shell's output below it, and the visual query builder beside it, which
 * writes a find query into the script.
 */
public class ActivatableWidget extends ConnectionInfo implements QueryEditorPane {

	private final TabItem tabItem;
	private final SashForm builderAndEditor;
	private final ScriptEditor scriptEditor;
	private final StyledText output;
	private final Label statusLabel;
	private final CopyContext queryBuilder;
	private ToolItem runItem;
	private ToolItem builderItem;

	private String database;
	private String collection;
	private volatile ShellSession session;
	private volatile boolean starting;
	/** Set once the tab is closed; guarded by sessionLock. */
	private boolean closed;
	private final Object sessionLock = new Object();
	/** The find query the builder put into the script last. */
	private String insertedQuery;

	/** The saved state of an IntelliShell tab: its connection, database, collection and script. */
	public static class State extends CompositeBase {

		public State() {
		}

		State(Map map) {
			super(map);
		}

		@Override
		public String getType() {
			return "IntelliShell";
		}

		@Override
		public Restorable createRestorable(CompositeKind kind) {
			return new ActivatableWidget(this, kind);
		}
	}

	/**
	 * Opens an IntelliShell in the tab on the database (and collection, which the query builder
	 * starts with; may be null) of the connection, and starts its shell.
	 */
	public static ActivatableWidget create(DTabFolder parent, TabItem tabItem, MongoServerConnection connection,
			String database, String collection) {
		ActivatableWidget widget = new ActivatableWidget(parent, tabItem, connection, database, collection);
		widget.onCreated();
		tabItem.setControl(widget);
		widget.startShell();
		return widget;
	}

	/**
	 * Opens an IntelliShell inside the composite instead of a tab of its own (the script editor of
	 * an IntelliShell script task unit), and starts its shell. It is not saved with the session.
	 */
	public static ActivatableWidget attach(Composite parent, MongoServerConnection connection, String database, String collection) {
		ActivatableWidget widget = new ActivatableWidget(parent, null, connection, database, collection);
		widget.startShell();
		return widget;
	}

	ActivatableWidget(Composite parent, TabItem tabItem, MongoServerConnection connection, String database,
			String collection) {
		super(parent, SWT.NONE, connection);
		this.tabItem = tabItem;
		this.database = database == null || database.isBlank() ? "test" : database;
		this.collection = collection;
		setLayout(GridLayoutBuilder.create().margins(0, 0).spacing(0, 0).build());

		Composite bar = new Composite(this, SWT.NONE);
		bar.setLayout(GridLayoutBuilder.create().columns(2).margins(5, 2).build());
		bar.setLayoutData(GridDataBuilder.create().fill(true, false).build());
		ToolBar toolBar = new ToolBar(bar, SWT.FLAT | SWT.RIGHT);
		statusLabel = new Label(bar, SWT.NONE);
		statusLabel.setLayoutData(GridDataBuilder.create().align(SWT.END, SWT.CENTER).grab(true, false).build());

		builderAndEditor = new SashForm(this, SWT.HORIZONTAL | SWT.SMOOTH);
		builderAndEditor.setLayoutData(GridDataBuilder.create().fill(true, true).build());
		queryBuilder = CopyContext.create(builderAndEditor, this::getConnection, this::onAction,
				name -> this.collection = (String) name, query -> insertQuery((String) query),
				() -> showQueryBuilder(false));
		queryBuilder.setDatabase(this.database);
		SashForm editorAndOutput = new SashForm(builderAndEditor, SWT.VERTICAL | SWT.SMOOTH);
		scriptEditor = new ScriptEditor(editorAndOutput, this);
		output = new StyledText(editorAndOutput, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.READ_ONLY);
		output.setFont(scriptEditor.getCodeEditor().getTextWidget().getFont());
		editorAndOutput.setWeights(50, 50);
		builderAndEditor.setWeights(35, 65);
		builderAndEditor.setMaximizedControl(editorAndOutput);

		runItem = new ToolItem(toolBar, SWT.PUSH);
		runItem.setImage(IconRegistry.getImage(IconKey.Run));
		runItem.setText("Run");
		KeyBindings.setToolTip(runItem, "Run the script, or the selected part of it", MenuAction.AGGREGATION_RUN_PIPELINE);
		runItem.addSelectionListener(new ScriptEditorSelectionListener(scriptEditor));
		builderItem = CopyContext.createToolItem(toolBar, this);

		if (collection != null && !collection.isBlank()) {
			scriptEditor.setScript("db.getCollection(\"" + collection.replace("\"", "\\\"") + "\").find({})");
		}
		addDisposeListener(event -> stopShell());
		updateTitle();
	}

	/** Built back from its saved state: the script is shown and the shell starts once the connection is open. */
	ActivatableWidget(State state, CompositeKind kind) {
		this((DTabFolder) kind.get("parent"), (TabItem) kind.get("tabItem"), null, (String) state.get("database"),
				(String) state.get("collection"));
		scriptEditor.setScript((String) state.get("script"));
		prepareRestore();
		restoreConnection(state, (Consumer<MongoServerConnection>) connection -> startShell());
	}

	// ---- the shell ----

	/** Starts mongosh for the connection in the background; the status line tells how it went. */
	void startShell() {
		MongoServerConnection connection = getConnection();
		if (connection == null || starting || session != null) {
			return;
		}
		starting = true;
		setStatus("Connecting shell to " + database + "...");
		Display display = getDisplay();
		new BackgroundTask(() -> {
			ShellSession started = new ShellSession(connection, database, () -> {
			}, ShellProcessFactory.forSettings(connection.getSettings()), null);
			try {
				started.start(ProgressMonitor.NONE);
				boolean kept;
				synchronized (sessionLock) {
					kept = !closed;
					if (kept) {
						session = started;
					}
				}
				if (!kept) {
					started.stop(true);
					return;
				}
				ShellOutput result = started.getStartResult();
				display.asyncExec(() -> {
					setStatus(statusText(started.getStatus()));
					if (result != null && result.getText() != null && !result.getText().isBlank()) {
						appendOutput(result.getText());
					}
				});
			} catch (Exception e) {
				Logger.warn(e, "Could not start the shell of an IntelliShell tab");
				started.stop(true);
				display.asyncExec(() -> setStatus("The shell could not start: " + e.getMessage()));
			} finally {
				starting = false;
			}
		}, "IntelliShell").start();
	}

	private void stopShell() {
		ShellSession running;
		synchronized (sessionLock) {
			closed = true;
			running = session;
			session = null;
		}
		if (running != null) {
			new BackgroundTask(() -> running.stop(true), "IntelliShell stop").start();
		}
	}

	/** Runs the selected part of the script, or all of it, in the shell and shows its output. */
	public void onAction() {
		ShellSession running = session;
		if (running == null) {
			setStatus(starting ? "The shell is still starting" : "The shell is not running");
			startShell();
			return;
		}
		String script = scriptEditor.getScriptToRun();
		if (script.isBlank()) {
			return;
		}
		runItem.setEnabled(false);
		setStatus("Running...");
		Display display = getDisplay();
		new BackgroundTask(() -> {
			ShellOutput result = running.execute(new ShellCommand(script, true), null, () -> false, null);
			display.asyncExec(() -> {
				if (isDisposed()) {
					return;
				}
				runItem.setEnabled(true);
				output.setText(result.getText() == null ? "" : result.getText());
				ShellStatus status = result.getShellStatus() != null ? result.getShellStatus() : running.getStatus();
				setStatus(statusText(status) + (result.getDuration() == null ? ""
						: " - " + result.getDuration().toMillis() + " ms"));
			});
		}, "IntelliShell run").start();
	}

	private String statusText(ShellStatus status) {
		if (status != null && status.getDb() != null) {
			database = status.getDb();
			queryBuilder.setDatabase(database);
		}
		updateTitle();
		return "Connected: " + database;
	}

	private void appendOutput(String text) {
		if (!output.isDisposed()) {
			output.append(text.endsWith("\n") ? text : text + "\n");
		}
	}

	private void setStatus(String text) {
		if (!statusLabel.isDisposed()) {
			statusLabel.setText(text);
			statusLabel.getParent().layout(true);
		}
	}

	private void updateTitle() {
		if (tabItem != null && !tabItem.isDisposed()) {
			MongoServerConnection connection = getConnection();
			tabItem.setText("IntelliShell: " + (connection == null ? "" : connection.getName() + " ") + database);
		}
	}

	// ---- query builder ----

	@Override
	public void showQueryBuilder(boolean show) {
		builderAndEditor.setMaximizedControl(show ? null : builderAndEditor.getChildren()[1]);
		if (!builderItem.isDisposed()) {
			builderItem.setSelection(show);
		}
		if (show) {
			queryBuilder.setDatabase(database);
			queryBuilder.setCollections(collectionNames(getConnection(), database));
			if (collection != null) {
				queryBuilder.setCollection(collection);
			}
		}
	}

	/** The collections of the database, each under its own name, for the builder's collection box. */
	public static Map<String, String> collectionNames(MongoServerConnection connection, String database) {
		Map<String, String> names = new HashMap<>();
		try {
			MongoClientBuilder.getInstance().listCollectionNames(connection, database).forEach(name -> names.put(name, name));
		} catch (RuntimeException e) {
			Logger.warn(e, "The collections of {} could not be listed", database);
		}
		return names;
	}

	@Override
	public boolean isQueryBuilderShown() {
		return builderAndEditor.getMaximizedControl() == null;
	}

	/**
	 * Puts the find query of the builder into the script: in place of the query it put there last,
	 * else after the script.
	 */
	void insertQuery(String query) {
		String script = scriptEditor.getScript();
		if (insertedQuery != null && script.contains(insertedQuery)) {
			script = script.replace(insertedQuery, query);
		} else if (script.isBlank()) {
			script = query;
		} else {
			script = script + (script.endsWith("\n") ? "" : "\n") + query;
		}
		insertedQuery = query;
		scriptEditor.setScript(script);
	}

	public CopyContext getQueryBuilder() {
		return queryBuilder;
	}

	// ---- the tab ----

	/** Puts a saved script (or the text of another saved query) into the script editor. */
	public void setItem(QueryContext item, boolean replace) {
		if (item == null) {
			return;
		}
		String script = scriptEditor.getScript();
		scriptEditor.setScript(replace || script.isBlank() ? item.getText() : script + "\n" + item.getText());
	}

	/** The script editors of the tab. */
	public List<ScriptEditor> getScriptEditors() {
		return List.of(scriptEditor);
	}

	public List<ScriptEditor> getEditors() {
		return getScriptEditors();
	}

	/** The text of the output pane. */
	public String getOutput() {
		return output.getText();
	}

	/** Whether the shell has started and is running. */
	public boolean isShellRunning() {
		return session != null;
	}

	/** Gives the focus to the script. */
	public void activate() {
		scriptEditor.setFocus();
	}

	@Override
	public String getDatabaseName() {
		return database;
	}

	@Override
	public String getCollectionName() {
		return collection;
	}

	@Override
	public CompositeBase getState() {
		State state = new State();
		UUID id = getConnectionUuid();
		state.put("connectionId", id == null ? null : id.toString());
		state.put("database", database);
		state.put("collection", collection);
		state.put("script", scriptEditor.getScript());
		return state;
	}

	// ---- the AI helper ----

	/** The tab's AI helper is the window's global helper. */
	public boolean isAiHelperShown() {
		AppWindow appWindow = AppWindow.getInstance();
		return appWindow != null && appWindow.isAiHelperOpen();
	}

	public void toggleAiHelper() {
		AppWindow appWindow = AppWindow.getInstance();
		if (appWindow != null) {
			appWindow.showAiHelper("IntelliShell tab");
		}
	}

	/** The part of the tab that shows and hides the AI helper. */
	public ActivatableWidget getAiHelperTool() {
		return this;
	}

	/** The part of the tab that is activated when the tab comes to the front. */
	public ActivatableWidget getActivatable() {
		return this;
	}

	/** The shell's output is text, not a documents view. */
	public DocsPanel getActiveDocsView() {
		return null;
	}
}
