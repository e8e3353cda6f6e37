/*
 * Builds the profiler tab of one database and runs its server work in background tasks. start
 * reads the level and the newest recorded operations, applyLevel sets the level and then calls
 * start again, and explainSelectedEntry explains the query of the selected row. Each result
 * returns through show, which runs it on the UI thread and drops it once the tab is disposed. The
 * constructor is private, so tabs come only from create, which turns down sharded clusters.
 */
package t3.eldanex.gui.profiler;

import java.util.Date;
import java.util.List;

import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

import com.mongodb.MongoException;

import app.utils.BackgroundTask;
import app.utils.connman.MongoServerConnection;
import t3.utils.explain.ExplainResult;
import t3.utils.explain.ExplainVerbosity;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.logging.TelemetryReporter;
import t3.utils.state.CompositeBase;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.tabs.ConnectionInfo;
import t3.utils.swt.tabs.TabItem;

/**
 * The query profiler of one database: its profiling level (off, operations slower than a number of
 * milliseconds, or all operations), the operations it recorded (the newest first, from
 * system.profile), the full entry of a selected operation and the explain plan of its query.
 */
public final class QueryProfiler extends ConnectionInfo {

	/**
	 * The combo index is the profiling level itself: applyLevel sends the selection index as the
	 * level, so 0 is off, 1 slow operations and 2 all.
	 */
	static final String[] LEVELS = { "Off", "Slow operations", "All operations" };
	/**
	 * Indented relaxed extended JSON, used for both the full entry and the explain reply.
	 */
	private static final JsonWriterSettings JSON = JsonWriterSettings.builder().indent(true).outputMode(JsonMode.RELAXED).build();

	private final String database;
	private final Combo level;
	private final Spinner slowMs;
	private final Label status;
	private final TableViewer entries;
	private final StyledText details;

	/**
	 * The profiler tab for a database; on a sharded cluster (where each shard profiles on its own)
	 * the user is told so, the tab item is closed and null is returned.
	 */
	public static QueryProfiler create(Composite parent, MongoServerConnection connection, String database, TabItem tabItem) {
		// Each shard keeps its own system.profile, so the tab item is disposed and the caller gets
		// null instead of a profiler.
		if (connection.isSharded()) {
			TelemetryReporter.INSTANCE.logQueryProfilerUnsupportedServer();
			MessageDialogs.showInfo(parent.getShell(), "Query Profiler",
					"The query profiler works on one server; on a sharded cluster, connect to the shard members directly.");
			tabItem.dispose();
			return null;
		}
		// Tested before isReplicaSet, so when both hold, the event is logged as a direct member
		// connection.
		if (connection.isMemberConnection()) {
			TelemetryReporter.INSTANCE.logQueryProfilerOpenedInReplicasetDirectConnection();
		} else if (connection.isReplicaSet()) {
			TelemetryReporter.INSTANCE.logQueryProfilerOpenedInReplicaset();
		} else {
			TelemetryReporter.INSTANCE.logQueryProfilerOpenedInStandaloneServer();
		}
		tabItem.setText("Query Profiler: " + database);
		return new QueryProfiler(parent, connection, database);
	}

	private QueryProfiler(Composite parent, MongoServerConnection connection, String database) {
		super(parent, SWT.NONE, connection);
		this.database = database;
		setLayout(GridLayoutBuilder.create().margins(8, 8).build());

		Composite bar = new Composite(this, SWT.NONE);
		// Nine columns, one per widget added below: two labels, the combo, the spinner, four
		// buttons and the status label.
		bar.setLayout(GridLayoutBuilder.create().columns(9).margins(0, 0).build());
		bar.setLayoutData(GridDataBuilder.create().grab(true, false).align(SWT.FILL, SWT.CENTER).build());
		new Label(bar, SWT.NONE).setText("Profiling level:");
		level = new Combo(bar, SWT.READ_ONLY);
		level.setItems(LEVELS);
		new Label(bar, SWT.NONE).setText("Slower than (ms):");
		slowMs = new Spinner(bar, SWT.BORDER);
		// Starts at 100 ms, ranges from 0 to Integer.MAX_VALUE with no decimals, and steps by 10
		// or by 100 a page; start replaces the value with the server's slowms.
		slowMs.setValues(100, 0, Integer.MAX_VALUE, 0, 10, 100);
		Button apply = button(bar, "Apply", this::applyLevel);
		Button refresh = button(bar, "Refresh", this::start);
		Button json = button(bar, "View Full JSON", this::showSelectedEntry);
		Button explain = button(bar, "Explain Plan", this::explainSelectedEntry);
		status = new Label(bar, SWT.NONE);
		status.setLayoutData(GridDataBuilder.create().grab(true, false).align(SWT.FILL, SWT.CENTER).build());
		apply.setToolTipText("Sets the profiling level of database " + database);
		refresh.setToolTipText("Reads the profiling level and the recorded operations again");
		json.setToolTipText("Shows the whole entry of the selected operation");
		explain.setToolTipText("Shows how the server runs the query of the selected operation");

		SashForm sash = new SashForm(this, SWT.VERTICAL);
		sash.setLayoutData(GridDataBuilder.create().grab(true, true).align(SWT.FILL, SWT.FILL).build());
		entries = new TableViewer(sash, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
		entries.getTable().setHeaderVisible(true);
		entries.setContentProvider(ArrayContentProvider.getInstance());
		// Only a java.util.Date is shown, as an ISO-8601 instant in UTC; any other value gives an
		// empty cell.
		column("Time", 170, e -> e.get("ts") instanceof Date d ? d.toInstant().toString() : "");
		// String.valueOf prints "null" for a missing field, while the columns that use text show
		// an empty cell.
		column("Operation", 80, e -> String.valueOf(e.get("op")));
		column("Namespace", 180, e -> String.valueOf(e.get("ns")));
		column("ms", 60, e -> String.valueOf(e.get("millis")));
		column("Docs examined", 100, e -> text(e.get("docsExamined")));
		column("Keys examined", 100, e -> text(e.get("keysExamined")));
		column("Returned", 80, e -> text(e.get("nreturned")));
		column("Plan", 200, e -> text(e.get("planSummary")));
		entries.addDoubleClickListener(e -> showSelectedEntry());
		details = new StyledText(sash, SWT.BORDER | SWT.READ_ONLY | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		sash.setWeights(3, 2);
	}

	private static String text(Object value) {
		return value == null ? "" : value.toString();
	}

	private Button button(Composite parent, String text, Runnable action) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		button.addListener(SWT.Selection, e -> action.run());
		return button;
	}

	/**
	 * The label provider casts each row to Document; the rows are the documents readEntries
	 * returned and start passed to setInput.
	 */
	private void column(String title, int width, java.util.function.Function<Document, String> text) {
		TableViewerColumn column = new TableViewerColumn(entries, SWT.LEFT);
		column.getColumn().setText(title);
		column.getColumn().setWidth(width);
		column.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return text.apply((Document) element);
			}
		});
	}

	@Override
	public String getDatabaseName() {
		return database;
	}

	/** Reads the profiling level and the recorded operations in the background. */
	public void start() {
		MongoServerConnection connection = getConnection();
		status.setText("Reading the profiler of " + database + "...");
		new BackgroundTask(() -> {
			Document current;
			List<Document> recorded;
			try {
				// Level -1 sends only {profile: -1}, since levelCommand adds slowms only for
				// levels above 0; the reply's "was" field is the current level.
				current = connection.getDatabase(database).runCommand(ProfilerCommands.levelCommand(-1, -1));
				recorded = ProfilerCommands.readEntries(connection, database);
			} catch (MongoException e) {
				// On failure the table keeps the rows it had, and only the status line changes.
				show(() -> status.setText("The profiler cannot be read: " + e.getMessage()));
				return;
			}
			show(() -> {
				// A missing or non-numeric "was" counts as 0, and the clamp keeps the combo index
				// within 0 to 2, so 5 becomes 2 and -1 becomes 0.
				int was = current.get("was") instanceof Number n ? n.intValue() : 0;
				level.select(Math.max(0, Math.min(2, was)));
				if (current.get("slowms") instanceof Number n) {
					slowMs.setSelection(n.intValue());
				}
				entries.setInput(recorded);
				status.setText(recorded.size() + " operations recorded");
			});
		}, "QueryProfiler " + database).start();
	}

	private void applyLevel() {
		// The widgets are read here, on the UI thread, because SWT does not let the background
		// task read them.
		int selected = level.getSelectionIndex();
		int slow = slowMs.getSelection();
		MongoServerConnection connection = getConnection();
		new BackgroundTask(() -> {
			try {
				// For example, index 1 with 100 ms sends {profile: 1, slowms: 100}, and index 0
				// sends {profile: 0} alone.
				connection.getDatabase(database).runCommand(ProfilerCommands.levelCommand(selected, slow));
			} catch (MongoException e) {
				if (selected == 0) {
					TelemetryReporter.INSTANCE.logQueryProfilerOffFailed(e.getMessage());
				} else {
					TelemetryReporter.INSTANCE.logQueryProfilerOnFailed(e.getMessage());
				}
				show(() -> MessageDialogs.showInfo(getShell(), "Query Profiler", "The profiling level cannot be set: " + e.getMessage()));
				return;
			}
			if (selected == 0) {
				TelemetryReporter.INSTANCE.logQueryProfilerOffSuccess();
			} else {
				TelemetryReporter.INSTANCE.logQueryProfilerOnSuccess();
			}
			// The level and list are read again, so the combo shows what the server now reports.
			show(this::start);
		}, "QueryProfilerLevel " + database).start();
	}

	private Document selectedEntry() {
		// The table is SWT.SINGLE, so the first element is the only row selected, or null when no
		// row is.
		Object selected = ((IStructuredSelection) entries.getSelection()).getFirstElement();
		return (Document) selected;
	}

	private void showSelectedEntry() {
		Document entry = selectedEntry();
		if (entry != null) {
			TelemetryReporter.INSTANCE.logQueryProfilerOpenViewFullJson();
			details.setText(entry.toJson(JSON));
		}
	}

	private void explainSelectedEntry() {
		Document entry = selectedEntry();
		if (entry == null) {
			return;
		}
		TelemetryReporter.INSTANCE.logQueryProfilerOpenExplainPlan();
		// The EXECUTION_STATS verbosity makes the reply carry the per-stage times and counts that
		// describe prints.
		Document command = ProfilerCommands.explainCommand(entry, ExplainVerbosity.EXECUTION_STATS);
		// Null when the recorded command is missing, empty or is not one of the commands
		// explainCommand accepts.
		if (command == null) {
			details.setText("The operation '" + entry.get("op") + "' has no query to explain.");
			return;
		}
		MongoServerConnection connection = getConnection();
		new BackgroundTask(() -> {
			ExplainResult result;
			try {
				// The explain runs on the profiled database, and its reply is wrapped for describe
				// and for the JSON dump.
				result = new ExplainResult(connection.getDatabase(database).runCommand(command));
			} catch (MongoException e) {
				TelemetryReporter.INSTANCE.logExplainFailed(ExplainVerbosity.EXECUTION_STATS);
				show(() -> details.setText("The plan cannot be explained: " + e.getMessage()));
				return;
			}
			TelemetryReporter.INSTANCE.logExplainExecuted(ExplainVerbosity.EXECUTION_STATS);
			// The stage summary comes first, then a blank line, then the whole reply as JSON.
			show(() -> details.setText(ProfilerCommands.describe(result) + "\n\n" + result.document().toJson(JSON)));
		}, "QueryProfilerExplain " + database).start();
	}

	private void show(Runnable update) {
		// The first check skips getDisplay on a disposed tab, and the second drops the update when
		// the tab closes before the queued runnable runs.
		if (!isDisposed()) {
			getDisplay().asyncExec(() -> {
				if (!isDisposed()) {
					update.run();
				}
			});
		}
	}

	/** The profiler is opened from the tree each time; it is not kept with the session. */
	@Override
	public CompositeBase getState() {
		// Null keeps the profiler out of the saved session.
		return null;
	}
}
