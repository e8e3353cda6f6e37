package t3.eldanex.gui.query;

import app.eldanex.gui.AppWindow;
import app.utils.docsview.DocsPanel;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import com.mongodb.AggregationOptions;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.Collation;

import app.utils.BackgroundTask;
import app.utils.ClipboardUtil;
import app.utils.DocumentUtils;
import app.utils.connman.MongoServerConnection;
import app.utils.connman.ServerCommandFactory;
import app.utils.docsview.CommandHandler;
import app.utils.docsview.DocsQueryType;
import app.utils.docsview.DragHost;
import app.utils.hex.JsonDocumentReader;
import app.utils.hex.MongoConverter;
import t3.eldanex.gui.aggregation.editor.AggregationItem;
import t3.eldanex.gui.history.HistoryEntryKeys;
import t3.eldanex.gui.saved.QueryContext;
import t3.utils.actions.MenuAction;
import t3.utils.conversion.ConversionException;
import t3.utils.connlist.ConnectionGroup;
import t3.utils.document.DocumentContainer;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.keys.KeyBindings;
import t3.utils.mongo.aggregation.RunSettings;
import t3.utils.mongo.json.parse.ProjectionParser;
import t3.utils.settings.AiSettingsChecker;
import t3.utils.state.CompositeBase;
import t3.utils.state.CompositeKind;
import t3.utils.state.Restorable;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.tabs.ConnectionInfo;
import t3.utils.swt.tabs.DTabFolder;
import t3.utils.swt.tabs.TabItem;

/**
 * The Aggregation Editor tab: builds a pipeline stage by stage on one collection, runs it (or the
 * pipeline up to a stage, to show that stage's input or output) and shows the documents that come
 * out. Stages can be included or excluded, moved, duplicated and edited as text; the pipeline is
 * copied and pasted as a mongo shell script and every run is kept in the aggregation history. In
 * view mode the pipeline defines a view: the editor creates or updates it.
 */
public class AggregationEditor extends ConnectionInfo implements AggregationResultHandler {

	private static final String TITLE = "Aggregation";
	private static final String NEW_STAGE_OPERATOR = "$match";
	/**
	 * An empty document with a blank indented line to type into.
	 */
	private static final String NEW_STAGE_TEXT = "{\n    \n}";

	/** The stages in pipeline order, excluded ones too. */
	final List<AggregationStage> stages = new ArrayList<>();

	/** The stage list; its check boxes include or exclude stages. */
	CheckboxTableViewer stageViewer;

	/** The runs whose results are still awaited, by request id; a run removes its own entry. */
	final Map<Integer, Boolean> pendingRuns = new ConcurrentHashMap<>();

	/** The connection, database and collection the pipeline runs on. */
	ConnectionGroup sourceSelector;

	/**
	 * Every run gets a new id, starting at 1.
	 */
	private final AtomicInteger requestIds = new AtomicInteger();
	private final AggregationEditorContext context = new AggregationEditorContext(this);
	private final TabItem tabItem;
	/** allowDiskUse, collation and hint, as the shell script writes them. */
	private final Map<String, Object> options = new LinkedHashMap<>();
	private final List<MenuContribution> fileMenuContributions = new ArrayList<>();

	private String databaseName;
	private String collectionName;
	private boolean viewMode;
	private String viewName;
	private boolean modified;
	/** Set when the view is saved: ends waitUntilDone. */
	private boolean done;

	private AggregationEditorState body;
	private AggregationStage activeStage;
	private AbstractStagePanel stagePanel;
	private ToolItem runItem;
	private Label targetLabel;
	private Label resultsLabel;
	private DragHost resultsView;

	/** What the results show, and so what runAction repeats. */
	private RunMode lastMode = RunMode.FullPipeline;
	/**
	 * The index (from 0) of the stage the last run went to; -1 until a run is started.
	 */
	private int lastStageIndex = -1;

	/**
	 * Opens an editor on the collection in the tab (or builds back the next saved editor when
	 * restore is set). An initial String is the pipeline to start with.
	 */
	public static AggregationEditor create(DTabFolder parent, int style, boolean viewMode, MongoServerConnection connection,
			String databaseName, String collectionName, boolean restore, TabItem tabItem, Object initial) {
		AggregationEditor editor = null;
		// A restored editor may have been saved as either class, so both are tried with the same
		// kind.
		if (restore) {
			// A saved editor is stored under its class: a new one, or one built back before.
			CompositeKind kind = new CompositeKind("parent", parent, "tabItem", tabItem);
			editor = Restorable.create(AggregationEditor.class, kind);
			if (editor == null) {
				editor = Restorable.create(AggregationStageEditor.class, kind);
			}
		}
		if (editor == null) {
			editor = new AggregationEditor(parent, style, connection, databaseName, collectionName, tabItem);
			// viewMode is set only after the constructor, whose toolbar therefore saw it false.
			// That is why the view button is added here.
			editor.viewMode = viewMode;
			if (viewMode) {
				editor.addSaveViewItem();
			}
			// A new editor starts with one empty $match stage, not selected.
			editor.addStageAtEnd(false);
			editor.onCreated();
		}
		// Saving on a remote server, from the stage menu: the pipeline as an aggregation task, or
		// the pipeline of a view as a view.
		AggregationEditor owner = editor;
		// This runs for restored editors too, so isViewBased is read after the saved state was
		// taken.
		editor.addFileMenuContribution(owner.isViewBased()
				? new SaveMenuContribution(owner, owner::getStages, () -> new Document(owner.getOptions()))
				: new RemoteSaveMenuContributor(owner, owner::getStages, () -> new Document(owner.getOptions())));
		tabItem.setControl(editor);
		// Only a non-blank String counts as an initial pipeline. Loading it marks the editor
		// modified.
		if (initial instanceof String text && !text.isBlank()) {
			editor.setPipelineText(text);
		}
		editor.updateTitle();
		return editor;
	}

	/**
	 * Opens an editor in the tab that creates a view on the collection, and returns when the view
	 * was created or the tab was closed (modal) or at once.
	 */
	public static AggregationEditor openForCreate(Composite parent, int style, boolean viewMode, MongoServerConnection connection,
			String databaseName, String viewOn, boolean restore, TabItem tabItem, boolean modal) {
		AggregationEditor editor = create(tabItem.getFolder(), style, true, connection, databaseName, viewOn, false,
				tabItem, null);
		if (modal) {
			// waitUntilDone runs the event loop until the view is saved or the tab is closed.
			editor.waitUntilDone();
		}
		return editor;
	}

	/** Opens an editor in the tab on the pipeline of a view, to change the view. */
	public static AggregationEditor openForEdit(Composite parent, int style, MongoServerConnection connection, String databaseName,
			ServerCommandFactory view, TabItem tabItem) {
		AggregationEditor editor = create(tabItem.getFolder(), style, true, connection, databaseName, view.viewOn,
				false, tabItem, null);
		editor.viewName = view.name;
		// The empty starting stage from create is dropped before the view's stages are taken.
		editor.stages.clear();
		for (Document stage : view.pipeline) {
			// A stage document with other than one key is left out.
			if (stage.size() == 1) {
				String operator = stage.keySet().iterator().next();
				editor.stages.add(new AggregationStage(operator, toStageText(stage.get(operator)), true));
			}
		}
		editor.stagesChanged(editor.stages.isEmpty() ? null : editor.stages.get(0));
		editor.updateTitle();
		// Unlike openForCreate, this always waits.
		editor.waitUntilDone();
		return editor;
	}

	/** A stage's value as the stage editor shows it: shell JSON, documents over several lines. */
	static String toStageText(Object value) {
		if (value instanceof Document document) {
			return document.toJson(JsonWriterSettings.builder().indent(true).outputMode(JsonMode.SHELL).build());
		}
		// A value that is not a document is wrapped as {"v": value}, and the text between the
		// first colon and the last brace is kept. 5 gives "5"; [1, 2] gives "[1, 2]".
		String json = new Document("v", value).toJson(JsonWriterSettings.builder().outputMode(JsonMode.SHELL).build());
		return json.substring(json.indexOf(':') + 1, json.lastIndexOf('}')).strip();
	}

	protected AggregationEditor(DTabFolder parent, int style, MongoServerConnection connection, String databaseName,
			String collectionName, TabItem tabItem) {
		super(parent, style, connection);
		this.tabItem = tabItem;
		this.databaseName = databaseName;
		this.collectionName = collectionName;
		this.sourceSelector = new ConnectionGroup(connection, databaseName, collectionName, null);
		setLayout(GridLayoutBuilder.create().margins(0, 0).spacing(0, 0).build());
		// The toolbar is built first: it sets runItem, which addSaveViewItem needs.
		createToolBar();
		body = AggregationEditorState.create(this);
		body.setLayoutData(GridDataBuilder.create().fill(true, true).build());
		createStageList(body.stageListArea);
		createResults(body.resultsArea);
	}

	// ---- parts ----

	private void createToolBar() {
		Composite bar = new Composite(this, SWT.NONE);
		bar.setLayout(GridLayoutBuilder.create().columns(2).margins(5, 2).build());
		bar.setLayoutData(GridDataBuilder.create().fill(true, false).build());
		ToolBar toolBar = new ToolBar(bar, SWT.FLAT | SWT.RIGHT);

		runItem = new ToolItem(toolBar, SWT.PUSH);
		runItem.setImage(IconRegistry.getImage(IconKey.Run));
		runItem.setText("Run");
		KeyBindings.setToolTip(runItem, "Run the entire pipeline", MenuAction.AGGREGATION_RUN_PIPELINE);
		runItem.addSelectionListener(new ExecuteEditorListener(this));

		new ToolItem(toolBar, SWT.SEPARATOR);
		ToolItem addItem = new ToolItem(toolBar, SWT.DROP_DOWN);
		addItem.setImage(IconRegistry.getImage(IconKey.Add));
		addItem.setToolTipText("Add a new stage");
		context.menuButton = addItem;
		Menu addMenu = new Menu(toolBar.getShell(), SWT.POP_UP);
		MenuItem addAtEnd = new MenuItem(addMenu, SWT.PUSH);
		addAtEnd.setText("Add New Stage");
		addAtEnd.addSelectionListener(new ResultsVisibilityListener(this));
		MenuItem addAfter = new MenuItem(addMenu, SWT.PUSH);
		addAfter.setText("Add New Stage After Selected Stage");
		addAfter.addSelectionListener(new NextStageListener(context));
		new MenuItem(addMenu, SWT.SEPARATOR);
		MenuItem removeSelected = new MenuItem(addMenu, SWT.PUSH);
		removeSelected.setText("Remove Selected Stage");
		removeSelected.addSelectionListener(new RemoveSelectedStageListener(context));
		addItem.addSelectionListener(new ToolbarMenuListener(context, toolBar, addMenu));

		ToolItem removeItem = new ToolItem(toolBar, SWT.PUSH);
		removeItem.setImage(IconRegistry.getImage(IconKey.Delete));
		removeItem.setToolTipText("Delete the selected stage");
		removeItem.addSelectionListener(new RunSelectedStageListener(context));

		new ToolItem(toolBar, SWT.SEPARATOR);
		ToolItem copyItem = new ToolItem(toolBar, SWT.PUSH);
		copyItem.setImage(IconRegistry.getImage(IconKey.Copy));
		copyItem.setToolTipText("Copy the aggregate query as a mongo shell script");
		copyItem.addSelectionListener(new ClearResultsListener(this));
		ToolItem pasteItem = new ToolItem(toolBar, SWT.PUSH);
		pasteItem.setImage(IconRegistry.getImage(IconKey.Paste));
		pasteItem.setToolTipText("Paste an aggregate query from a mongo shell script");
		pasteItem.addSelectionListener(new SaveAsListener(this));

		ToolItem historyItem = new ToolItem(toolBar, SWT.DROP_DOWN);
		historyItem.setImage(IconRegistry.getImage(IconKey.History));
		historyItem.setToolTipText("Aggregation history");
		Menu historyMenu = new Menu(toolBar.getShell(), SWT.POP_UP);
		// The menu is filled each time it opens, so runs made since the last opening show up.
		historyMenu.addListener(SWT.Show, event -> fillHistoryMenu(historyMenu));
		historyItem.addListener(SWT.Selection, event -> {
			ToolItem item = (ToolItem) event.widget;
			org.eclipse.swt.graphics.Rectangle bounds = item.getBounds();
			// The menu opens just below the tool item, in display coordinates.
			historyMenu.setLocation(toolBar.toDisplay(bounds.x, bounds.y + bounds.height));
			historyMenu.setVisible(true);
		});

		// Called only from the constructor, where viewMode is still false. create and
		// restoreStages add the button themselves.
		if (viewMode) {
			addSaveViewItem();
		}

		targetLabel = new Label(bar, SWT.NONE);
		targetLabel.setLayoutData(GridDataBuilder.create().align(SWT.END, SWT.CENTER).grab(true, false).build());
		targetLabel.setText(targetText());
	}

	/** Adds the button that creates or saves the view to the toolbar. */
	private void addSaveViewItem() {
		// runItem must exist: the button goes on the same toolbar.
		ToolBar toolBar = runItem.getParent();
		new ToolItem(toolBar, SWT.SEPARATOR);
		ToolItem saveView = new ToolItem(toolBar, SWT.PUSH);
		saveView.setText(viewName == null ? "Create View" : "Save View");
		saveView.addListener(SWT.Selection, event -> saveView());
	}

	private void createStageList(Composite parent) {
		Label title = new Label(parent, SWT.NONE);
		title.setText("Pipeline");
		stageViewer = CheckboxTableViewer.newCheckList(parent, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
		stageViewer.getTable().setLayoutData(GridDataBuilder.create().fill(true, true).build());
		stageViewer.setContentProvider(ArrayContentProvider.getInstance());
		stageViewer.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				AggregationStage stage = (AggregationStage) element;
				return "Stage " + stage.getNumber() + ": " + stage.getOperatorName()
						+ (stage.getDisplayName() == null ? "" : " - " + stage.getDisplayName());
			}
		});
		stageViewer.setCheckStateProvider(new StageCheckStateProvider(context));
		stageViewer.addCheckStateListener(event -> {
			AggregationStage stage = (AggregationStage) event.getElement();
			// The viewer has already flipped the box, so a locked stage's box is set back to the
			// stage's state.
			if (stage.isLocked()) {
				stageViewer.setChecked(stage, stage.isEnabled());
			} else {
				setStageEnabled(stage, event.getChecked());
			}
		});
		stageViewer.addSelectionChangedListener(event -> {
			AggregationStage selected = context.getSelectedStage();
			// Selecting the stage already shown does not rebuild its panel.
			if (selected != null && selected != activeStage) {
				showStagePanel(selected);
			}
		});
		stageViewer.setInput(stages);
		Menu menu = new Menu(stageViewer.getTable());
		menu.addMenuListener(new StageContextMenuBuilder(context, menu));
		stageViewer.getTable().setMenu(menu);
		// Delete asks before it removes the selected stage, like the toolbar's delete button.
		KeyHandlerHost deleteKey = new KeyHandlerHost(() -> new RunSelectedStageListener(context).widgetSelected(null));
		stageViewer.getTable().addKeyListener(new ForwardingKeyListener(deleteKey, new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.DEL && deleteKey.callback != null) {
					deleteKey.callback.run();
				}
			}
		}));
	}

	private void createResults(Composite parent) {
		Composite header = new Composite(parent, SWT.NONE);
		header.setLayout(GridLayoutBuilder.create().columns(4).margins(5, 2).build());
		header.setLayoutData(GridDataBuilder.create().fill(true, false).build());
		resultsLabel = new Label(header, SWT.NONE);
		resultsLabel.setLayoutData(GridDataBuilder.create().fill(true, false).build());
		resultsLabel.setText("Run the pipeline to see its results");
		Button refresh = new Button(header, SWT.PUSH);
		refresh.setText("Refresh");
		refresh.setToolTipText("Run again what the results show");
		refresh.addSelectionListener(new ActionSelectionListener(this));
		Button runAll = new Button(header, SWT.PUSH);
		runAll.setText("Run Pipeline");
		runAll.addSelectionListener(new RunPipelineListener(this));
		Button clear = new Button(header, SWT.PUSH);
		clear.setText("Clear");
		clear.addSelectionListener(new RunnableSelectionListener(new SelectionOwner(this::clearResults)));
		resultsView = new DragHost(parent, DocsQueryType.DEFAULT, new CommandHandler() {
			@Override
			public boolean isReadOnly() {
				return true;
			}

			@Override
			public boolean isAvailable() {
				return true;
			}
		}, new MongoConverter(), false, false, false);
		resultsView.setLayoutData(GridDataBuilder.create().fill(true, true).build());
	}

	/** Shows the panel of the stage beside the stage list. */
	private void showStagePanel(AggregationStage stage) {
		activeStage = stage;
		// Every child goes, the previous buttons too. A null stage leaves the area empty.
		for (Control child : body.stagePanelArea.getChildren()) {
			child.dispose();
		}
		stagePanel = null;
		if (stage != null) {
			int index = stages.indexOf(stage);
			stagePanel = new AggregationStagePanel(body, body.stagePanelArea, this, stage, index, null, this::stageEdited, tabItem,
					"Stage " + stage.getNumber(), index);
			stagePanel.setLayoutData(GridDataBuilder.create().fill(true, true).build());
			Composite buttons = new Composite(body.stagePanelArea, SWT.NONE);
			buttons.setLayout(GridLayoutBuilder.create().columns(3).margins(5, 2).build());
			Button input = new Button(buttons, SWT.PUSH);
			input.setImage(IconRegistry.getImage(IconKey.ShowInput));
			input.setText("Stage Input");
			// The index is read when the button is pressed, so moves made since the panel was
			// built count.
			input.addSelectionListener(new RunButtonListener(new KeyHandlerHost(() -> showStageInput(stage.getIndex()))));
			Button output = new Button(buttons, SWT.PUSH);
			output.setImage(IconRegistry.getImage(IconKey.ShowOutput));
			output.setText("Stage Output");
			output.addSelectionListener(new ShowStageOutputListener(this, stage));
			Button after = new Button(buttons, SWT.PUSH);
			after.setText("Add Stage After");
			after.addSelectionListener(new SelectStageListener(this, stage));
		}
		// Laying out again, with all descendants, is needed to show the new children.
		body.stagePanelArea.layout(true, true);
	}

	private void stageEdited() {
		// The list's label comes from the stage, so it is refreshed after each edit.
		stageViewer.refresh();
		setModified(true);
	}

	// ---- stages ----

	/** Numbers the stages from 1 and shows them, selecting the given stage (or none). */
	private void stagesChanged(AggregationStage select) {
		for (int i = 0; i < stages.size(); i++) {
			// Renumbering runs before the viewer check, so the numbers are right even when there
			// is no viewer (yet) or it is disposed.
			stages.get(i).number = i + 1;
		}
		if (stageViewer == null || stageViewer.getControl().isDisposed()) {
			return;
		}
		stageViewer.refresh();
		if (select != null) {
			stageViewer.setSelection(new StructuredSelection(select), true);
			showStagePanel(select);
		} else if (activeStage != null && !stages.contains(activeStage)) {
			showStagePanel(stages.isEmpty() ? null : stages.get(0));
		} else if (activeStage != null) {
			showStagePanel(activeStage);
		}
	}

	public void addStageAtEnd(boolean select) {
		insertStage(stages.size(), select);
	}

	/** Adds an empty $match stage at the position (from 0). */
	public void insertStage(int position, boolean select) {
		AggregationStage stage = new AggregationStage(NEW_STAGE_OPERATOR, NEW_STAGE_TEXT, true);
		// The position is clamped: -3 gives 0, and 10 with 4 stages gives 4.
		stages.add(Math.max(0, Math.min(position, stages.size())), stage);
		stagesChanged(select ? stage : null);
		setModified(true);
		// stagesChanged has just built the new stage's panel, so the focus goes to it.
		if (select && stagePanel != null) {
			stagePanel.setFocus();
		}
	}

	public void removeStage(AggregationStage stage) {
		if (stages.remove(stage)) {
			// Passing null lets stagesChanged show the first stage if the removed one was active.
			stagesChanged(null);
			setModified(true);
		}
	}

	public boolean confirmDeleteStage() {
		return MessageDialogs.confirmYesNo(getShell(), "Delete Stage", "Delete the selected stage?");
	}

	/** Adds a copy of the stage right after it. */
	public void duplicateStage(AggregationStage stage) {
		if (stage == null) {
			return;
		}
		AggregationStage copy = stage.copy();
		stages.add(stages.indexOf(stage) + 1, copy);
		stagesChanged(copy);
		setModified(true);
	}

	public void moveStageUp(AggregationStage stage) {
		int index = stages.indexOf(stage);
		if (index > 0) {
			// Removing and inserting one place earlier swaps the stage with its predecessor.
			stages.add(index - 1, stages.remove(index));
			stagesChanged(stage);
			setModified(true);
		}
	}

	public void moveStageDown(AggregationStage stage) {
		int index = stages.indexOf(stage);
		if (index >= 0 && index < stages.size() - 1) {
			// After the removal, index + 1 falls after the old successor: moving A in [A, B, C]
			// gives [B, A, C].
			stages.add(index + 1, stages.remove(index));
			stagesChanged(stage);
			setModified(true);
		}
	}

	/** Includes the stage in the pipeline or excludes it; a locked stage keeps its state. */
	public void setStageEnabled(AggregationStage stage, boolean enabled) {
		// No change means no refresh and no modified mark.
		if (stage == null || stage.isLocked() || stage.isEnabled() == enabled) {
			return;
		}
		stage.setEnabled(enabled);
		stagesChanged(stage);
		setModified(true);
	}

	/** Called by a stage panel that got the focus. */
	public void setActiveStage(AggregationStage stage) {
		// Only records the stage; the panel is not rebuilt.
		activeStage = stage;
	}

	/** Edits the stage's text in a dialog. */
	public void editStage(AggregationStage stage) {
		if (stage == null) {
			return;
		}
		TextEditDialog dialog = new TextEditDialog(getShell(), "Edit Stage " + stage.getNumber(),
				"The " + stage.getOperatorName() + " stage", stage.getStageText());
		// A cancelled dialog, or one with no text, leaves the stage untouched.
		if (dialog.open() == Window.OK && dialog.getText() != null) {
			stage.setStageText(dialog.getText());
			stagesChanged(stage);
			setModified(true);
		}
	}

	public List<AggregationStage> getStages() {
		return stages;
	}

	// ---- running ----

	public void runEntirePipeline() {
		run(RunMode.FullPipeline, stages.size() - 1);
	}

	/** Shows the documents that go into the stage: the output of the included stages before it. */
	public void showStageInput(int index) {
		run(RunMode.StageInput, index);
	}

	/** Shows the documents that come out of the stage. */
	public void showStageOutput(int index) {
		run(RunMode.StageOutput, index);
	}

	/** Runs again what the results show. */
	public void runAction() {
		run(lastMode, lastStageIndex);
	}

	public void setRunEnabled(boolean enabled) {
		if (runItem != null && !runItem.isDisposed()) {
			runItem.setEnabled(enabled);
		}
	}

	private void run(RunMode mode, int stageIndex) {
		MongoServerConnection connection = sourceSelector.getConnection();
		if (connection == null || !connection.isConnected()) {
			MessageDialogs.showWarning(getShell(), "Aggregation", "The connection of this tab is not open.");
			return;
		}
		// Stage input runs only the stages before the index, so index 0 gives an empty pipeline.
		// Output and full runs are capped at the last stage; with no stages, last is -1 and the
		// pipeline is empty.
		int last = mode == RunMode.StageInput ? stageIndex - 1 : Math.min(stageIndex, stages.size() - 1);
		List<Document> pipeline;
		try {
			// The pipeline is built before any state changes, so an invalid stage leaves lastMode,
			// the Run button and the history as they were.
			pipeline = toPipeline(last);
		} catch (ConversionException e) {
			MessageDialogs.showErrorDialog(getShell(), "Invalid stage", e.getMessage());
			return;
		}
		lastMode = mode;
		lastStageIndex = stageIndex;
		// Only full runs disable Run and are kept in the history.
		if (mode == RunMode.FullPipeline) {
			setRunEnabled(false);
			addToHistory();
		}
		setRunState(mode, false);
		int requestId = requestIds.incrementAndGet();
		pendingRuns.put(requestId, Boolean.TRUE);
		RunSettings settings = new RunSettings(pipeline, toAggregationOptions(), 0);
		resultsLabel.setText("Running...");
		new BackgroundTask(new AggregationRunner(this, requestId, settings, Instant.now(), getDisplay(), this, null, mode),
				"Aggregation").start();
	}

	/** The included stages up to the one at the index, as the server takes them. */
	List<Document> toPipeline(int lastIndex) throws ConversionException {
		List<Document> pipeline = new ArrayList<>();
		// Excluded stages are skipped but still count towards the index, and an index past the end
		// stops at the list's end.
		for (int i = 0; i <= lastIndex && i < stages.size(); i++) {
			AggregationStage stage = stages.get(i);
			if (stage.isEnabled()) {
				pipeline.add(toDocument(stage));
			}
		}
		return pipeline;
	}

	private static Document toDocument(AggregationStage stage) throws ConversionException {
		String text = "{" + stage.getOperatorName() + ":\n" + stage.getStageText() + "\n}";
		try {
			return JsonDocumentReader.read(new ProjectionParser().parse(text, false));
		} catch (ConversionException e) {
			// The message gains the stage's number and operator; the position is kept.
			throw new ConversionException("Stage " + stage.getNumber() + " (" + stage.getOperatorName() + "): "
					+ e.getMessage(), e.getPosition(), e.getLine(), e.getColumn());
		}
	}

	private AggregationOptions toAggregationOptions() {
		AggregationOptions.Builder builder = AggregationOptions.builder();
		// Only allowDiskUse and collation are passed here. A collation that cannot be converted is
		// logged, and the run goes on without it.
		if (Boolean.TRUE.equals(options.get("allowDiskUse"))) {
			builder.allowDiskUse(true);
		}
		if (options.get("collation") instanceof Map<?, ?> collation) {
			try {
				Collation value = DocumentUtils.toCollation(new Document((Map<String, Object>) collation));
				builder.collation(value);
			} catch (Exception e) {
				Logger.warn(e, "Ignoring the collation option of the aggregation");
			}
		}
		return builder.build();
	}

	private void addToHistory() {
		String script = toScript();
		// The same time goes into the stored entry and into the bookmark.
		long now = System.currentTimeMillis();
		Map<String, Object> stored = new LinkedHashMap<>();
		stored.put(HistoryEntryKeys.getTimestampKey(), now);
		stored.put(Bookmark.getHistoryType().getSpecificTypeString(), script);
		AggregationHistory.getInstance().add(new Bookmark(script, Instant.ofEpochMilli(now)), stored);
	}

	private void fillHistoryMenu(Menu menu) {
		for (MenuItem item : menu.getItems()) {
			item.dispose();
		}
		List<?> entries = AggregationHistory.getInstance().getEntries();
		if (entries.isEmpty()) {
			MenuItem none = new MenuItem(menu, SWT.PUSH);
			none.setText("No history yet");
			none.setEnabled(false);
			return;
		}
		// At most 20 entries, from the start of the history list.
		for (Object entry : entries.subList(0, Math.min(20, entries.size()))) {
			Bookmark bookmark = (Bookmark) entry;
			MenuItem item = new MenuItem(menu, SWT.PUSH);
			item.setText(bookmark.toString());
			item.addListener(SWT.Selection, event -> {
				// The editor counts as modified only when the script loaded.
				if (loadScript(bookmark.getAggregate())) {
					setModified(true);
				}
			});
		}
	}

	@Override
	public void setRunState(RunMode mode, boolean enabled) {
		// Only the disabled state changes the label.
		if (resultsLabel != null && !resultsLabel.isDisposed() && !enabled) {
			resultsLabel.setText("Running...");
		}
	}

	@Override
	public void onRunFailed(MongoServerConnection connection, RunMode mode) {
		if (!resultsLabel.isDisposed()) {
			resultsLabel.setText("The run failed");
		}
	}

	@Override
	public void onRunFinished(MongoServerConnection connection, RunMode mode, Runnable callback) {
		if (callback != null) {
			callback.run();
		}
	}

	/** Shows the first page of the documents the run gave (none when it wrote to a collection). */
	@Override
	public void onRunCompleted(MongoServerConnection connection, MongoCursor<Document> results, Duration preprocessDuration,
			RunSettings primarySettings, RunSettings secondarySettings, RunMode mode) {
		List<Object> documents = new ArrayList<>();
		boolean more = false;
		if (results != null) {
			int pageSize = AiSettingsChecker.getInstance().getPageSize();
			try (MongoCursor<Document> cursor = results) {
				// At most one page is read. The hasNext after the loop tells whether more
				// documents were left, shown as "+"; the cursor is closed in any case.
				while (cursor.hasNext() && documents.size() < pageSize) {
					documents.add(JsonDocumentReader.fromDocument(cursor.next()));
				}
				more = cursor.hasNext();
			} catch (RuntimeException e) {
				MessageDialogs.showThrowableError(getShell(), "Unable to run aggregate",
						"The following error occurred while reading the results of the aggregate query", e);
				onRunFailed(connection, mode);
				return;
			}
		}
		DocumentContainer container = DocumentContainer.create(connection, databaseName, collectionName);
		container.setDocuments(documents);
		resultsView.setDocuments(container);
		String what = switch (mode) {
			// lastStageIndex counts from 0: index 2 reads "Output of stage 3".
			case StageInput -> "Input of stage " + (lastStageIndex + 1);
			case StageOutput -> "Output of stage " + (lastStageIndex + 1);
			default -> "Results";
		};
		// A null cursor is taken to mean the pipeline wrote its output to a collection.
		resultsLabel.setText(results == null
				? what + ": written to the collection of the last stage (" + preprocessDuration.toMillis() + " ms)"
				: what + ": " + documents.size() + (more ? "+" : "") + " documents (" + preprocessDuration.toMillis()
						+ " ms)");
		resultsLabel.getParent().layout(true);
		onRunFinished(connection, mode, null);
	}

	/** The documents the results show. */
	public List<?> getResults() {
		DocumentContainer container = resultsView.getDocuments();
		return container == null ? List.of() : container.getDocuments();
	}

	private void clearResults() {
		DocumentContainer container = DocumentContainer.create(getConnection(), databaseName, collectionName);
		resultsView.setDocuments(container);
		resultsLabel.setText("Run the pipeline to see its results");
	}

	// ---- script ----

	/** The pipeline as a mongo shell script. */
	public String toScript() {
		return AggregationExporter.toScript(new AggregationDefinition(collectionName, stages, options));
	}

	public void copyScript() {
		ClipboardUtil.copy(toScript());
	}

	/** Reads the pipeline from a mongo shell script on the clipboard; false if there is none. */
	public boolean pasteScript() {
		Object contents = ClipboardUtil.getContents();
		return contents instanceof String text && loadScript(text);
	}

	/** Sets the pipeline from a shell script, or from a pipeline array alone. */
	public void setPipelineText(String text) {
		// A text without an aggregate call is taken as the pipeline and wrapped into a call on
		// this editor's collection, with its quotes escaped: for a"b the call is on "a\"b".
		String script = text.contains(".aggregate(") ? text
				: "db.getCollection(\"" + collectionName.replace("\"", "\\\"") + "\").aggregate(" + text + ")";
		if (loadScript(script)) {
			setModified(true);
		}
	}

	/** Takes over the pipeline of another editor (and opens the saved item first, if one is given). */
	public void copyQuery(QueryContext item, AggregationEditor source) {
		if (item != null) {
			setItem(item, false);
		}
		if (loadScript(source.toScript())) {
			setModified(true);
		}
	}

	/** Takes the stages and options of the first aggregation of the script; false (with a message) if it has none. */
	boolean loadScript(String script) {
		AggregateQueryReader reader = AggregateQueryReader.read(script);
		// Any syntax error rejects the script, even when aggregations were found, and the first
		// error's message is shown.
		if (!reader.getErrors().isEmpty() || reader.getAggregations().isEmpty()) {
			String message = reader.getErrors().isEmpty() ? "The text holds no aggregate query."
					: String.valueOf(reader.getErrors().get(0).getCause().getMessage());
			MessageDialogs.showErrorDialog(getShell(), "Paste Aggregate Query", message);
			return false;
		}
		AggregationDefinition definition = reader.getAggregations().get(0);
		// Stages and options are replaced only after a successful read, and only the first
		// aggregation is taken.
		stages.clear();
		stages.addAll(definition.getStages());
		options.clear();
		if (definition.getOptions() != null) {
			options.putAll((Map<String, Object>) definition.getOptions());
		}
		stagesChanged(stages.isEmpty() ? null : stages.get(0));
		return true;
	}

	/**
	 * Opens a saved aggregation in the editor (a saved item of another kind is ignored); with
	 * markModified the editor counts as changed afterwards.
	 */
	public void setItem(QueryContext item, boolean markModified) {
		// The modified flag changes only when the item is an aggregation and its script loaded.
		if (item instanceof AggregationItem aggregation && loadScript(aggregation.getText())) {
			setModified(markModified);
		}
	}

	/** Adds the items of the save menu's contributors to the menu. */
	public void populateFileMenu(Menu menu) {
		for (MenuContribution contribution : fileMenuContributions) {
			contribution.contributeToMenu(menu);
		}
	}

	public void addFileMenuContribution(MenuContribution contribution) {
		fileMenuContributions.add(contribution);
	}

	// ---- views ----

	/** Creates the view (asking for its name) or, for an existing view, changes its pipeline. */
	private void saveView() {
		List<Document> pipeline;
		try {
			// Excluded stages are left out of the view.
			pipeline = toPipeline(stages.size() - 1);
		} catch (ConversionException e) {
			MessageDialogs.showErrorDialog(getShell(), "Invalid stage", e.getMessage());
			return;
		}
		try {
			if (viewName == null) {
				org.eclipse.jface.dialogs.InputDialog ask = new org.eclipse.jface.dialogs.InputDialog(getShell(),
						"Create View", "Name of the view on " + collectionName + ":", "", text -> text == null
								|| text.isBlank() ? "Enter a name" : null);
				if (ask.open() != Window.OK) {
					return;
				}
				getConnection().getDatabase(databaseName).createView(ask.getValue().strip(), collectionName, pipeline);
				// viewName is set only after createView returned, so a failed create asks for the
				// name again next time.
				viewName = ask.getValue().strip();
			} else {
				// An existing view gets its pipeline and source through collMod.
				getConnection().getDatabase(databaseName).runCommand(
						new Document("collMod", viewName).append("viewOn", collectionName).append("pipeline", pipeline));
			}
			setModified(false);
			updateTitle();
			// This ends waitUntilDone. A failure leaves done false and the editor modified.
			done = true;
		} catch (RuntimeException e) {
			MessageDialogs.showThrowableError(getShell(), "View", "The view could not be saved", e);
		}
	}

	/** Waits, handling events, until the view is saved or the tab closed. */
	private void waitUntilDone() {
		Display display = getDisplay();
		// A nested event loop: the UI keeps working while the caller waits, and it sleeps when no
		// events are queued.
		while (!isDisposed() && !done) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	public boolean isViewBased() {
		return viewMode;
	}

	public String getViewName() {
		return viewName;
	}

	// ---- target and state ----

	@Override
	public String getDatabaseName() {
		return databaseName;
	}

	@Override
	public String getCollectionName() {
		return collectionName;
	}

	public boolean isUsingDiskUse() {
		return Boolean.TRUE.equals(options.get("allowDiskUse"));
	}

	public Object getIndexHint() {
		return options.get("hint");
	}

	public Map<String, Object> getOptions() {
		return options;
	}

	public boolean isModified() {
		return modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
		// Every call updates the title and reports a state change, even when the flag did not
		// change.
		updateTitle();
		stateChanged();
	}

	private String targetText() {
		return databaseName + "." + collectionName;
	}

	private void updateTitle() {
		if (tabItem != null && !tabItem.isDisposed()) {
			String name = viewMode ? (viewName == null ? "New View" : viewName) : TITLE;
			// For example, "*New View: shop.orders" for an unsaved change in a new view.
			tabItem.setText((modified ? "*" : "") + name + ": " + targetText());
		}
		if (targetLabel != null && !targetLabel.isDisposed()) {
			targetLabel.setText(targetText());
		}
	}

	/** Makes the tab the one the menus act on: the focus goes to the active stage. */
	public void activate() {
		if (stagePanel != null && !stagePanel.isDisposed()) {
			stagePanel.setFocus();
		} else if (stageViewer != null) {
			stageViewer.getControl().setFocus();
		}
	}

	@Override
	public CompositeBase getState() {
		AggregationStageEditorFactory state = new AggregationStageEditorFactory();
		UUID id = getConnectionUuid();
		// A missing connection id is stored as null.
		state.put("connectionId", id == null ? null : id.toString());
		state.put("database", databaseName);
		state.put("collection", collectionName);
		state.put("viewMode", viewMode);
		state.put("viewName", viewName);
		List<Map<String, Object>> saved = new ArrayList<>();
		for (AggregationStage stage : stages) {
			Map<String, Object> map = new LinkedHashMap<>();
			map.put("operator", stage.getOperatorName());
			map.put("text", stage.getStageText());
			map.put("name", stage.getDisplayName());
			map.put("enabled", stage.isEnabled());
			saved.add(map);
		}
		state.put("stages", saved);
		state.put("options", new LinkedHashMap<>(options));
		return state;
	}

	/** Takes the stages and options of a saved state. */
	void restoreStages(CompositeBase state) {
		databaseName = (String) state.get("database");
		collectionName = (String) state.get("collection");
		viewMode = Boolean.TRUE.equals(state.get("viewMode"));
		viewName = (String) state.get("viewName");
		// The constructor built the toolbar with viewMode false, so the view button is added here.
		if (viewMode) {
			addSaveViewItem();
		}
		stages.clear();
		if (state.get("stages") instanceof List<?> saved) {
			for (Object item : saved) {
				Map<?, ?> map = (Map<?, ?>) item;
				AggregationStage stage = new AggregationStage((String) map.get("operator"), (String) map.get("text"),
						!Boolean.FALSE.equals(map.get("enabled")));
				stage.setDisplayName((String) map.get("name"));
				stages.add(stage);
			}
		}
		options.clear();
		if (state.get("options") instanceof Map<?, ?> saved) {
			((Map<String, Object>) saved).forEach(options::put);
		}
		// The selector is rebuilt because the database and collection may have changed.
		sourceSelector = new ConnectionGroup(getConnection(), databaseName, collectionName, null);
		stagesChanged(stages.isEmpty() ? null : stages.get(0));
		updateTitle();
	}

	/** The tab the editor is in. */
	public TabItem getEditorTabItem() {
		return tabItem;
	}

	@Override
	public void setConnection(MongoServerConnection connection) {
		super.setConnection(connection);
		// sourceSelector is null until the constructor sets it, and the constructor then builds it
		// from its own connection argument.
		if (sourceSelector != null) {
			sourceSelector = new ConnectionGroup(connection, databaseName, collectionName, null);
		}
	}

	// ---- the AI helper ----

	/** The editor's own AI helper, below the pipeline and results; null until it is first shown. */
	private t3.eldanex.gui.chatGPT.context.AiHelpComposite aiHelper;

	public boolean isAiHelperShown() {
		return aiHelper != null && !aiHelper.isDisposed() && aiHelper.isVisible();
	}

	/** Shows the editor's own AI helper (made the first time, on the editor's collection) or hides it. */
	public void toggleAiHelper() {
		boolean show = !isAiHelperShown();
		// The helper is made on first use, and made again if it was disposed. A collection is
		// chosen only when there is a connection.
		if (show && (aiHelper == null || aiHelper.isDisposed())) {
			aiHelper = t3.eldanex.gui.chatGPT.context.AiHelpComposite.getOrCreate(this, this::setPipelineText,
					() -> setAiHelperVisible(false), this);
			if (getConnection() != null) {
				aiHelper.selectCollection(getConnection(), databaseName, collectionName);
			}
		}
		if (aiHelper != null) {
			setAiHelperVisible(show);
		}
	}

	private void setAiHelperVisible(boolean visible) {
		((org.eclipse.swt.layout.GridData) aiHelper.getLayoutData()).exclude = !visible;
		aiHelper.setVisible(visible);
		layout(true, true);
	}

	/** The pipeline's results are shown in a tree of their own, not in a documents view. */
	public DocsPanel getActiveDocsView() {
		return null;
	}
}
