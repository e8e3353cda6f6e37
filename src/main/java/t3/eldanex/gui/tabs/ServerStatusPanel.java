package t3.eldanex.gui.tabs;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.pmw.tinylog.Logger;

import com.mongodb.MongoException;

import app.utils.connman.MongoServerConnection;
import t3.utils.logging.TelemetryReporter;
import t3.utils.prefs.PropertyStore;
import t3.utils.state.CompositeBase;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.tabs.ConnectionInfo;

/**
 * Live charts of the server's status: serverStatus is read every {@value #INTERVAL_SECONDS}
 * seconds and each selected chart gets a new point. Which charts are shown, and whether they are,
 * is kept in the "serverStatusCharts" settings store, so a new panel opens with the same choice.
 */
public class ServerStatusPanel extends ConnectionInfo {
	static final int INTERVAL_SECONDS = 2;
	private static final String STORE_NAME = "serverStatusCharts";

	final List<ServerStatusChart> charts = ServerStatusChart.createAll();
	/** Ids of the charts shown, in id order. */
	final Set<Integer> selectedChartIds = new TreeSet<>();
	final AtomicBoolean chartsVisible = new AtomicBoolean(true);
	/** Set once the first status was read, so telemetry reports it once per panel. */
	boolean chartsLogged;

	private final ServerStatusFetcher fetcher = new ServerStatusFetcher(this);
	/**
	 * A daemon thread, so the poller never keeps the JVM alive on exit.
	 */
	private final ScheduledExecutorService poller = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "ServerStatusPanel");
		t.setDaemon(true);
		return t;
	});
	/**
	 * The x values are seconds since this moment.
	 */
	private final long startedAt = System.currentTimeMillis();
	private Document previousStatus;
	private final Label errorLabel;
	private final Composite chartArea;

	public static ServerStatusPanel create(Composite parent, MongoServerConnection connection) {
		ServerStatusPanel panel = new ServerStatusPanel(parent, connection);
		// Views exist before polling starts, since the first poll has no delay.
		panel.applyCharts();
		panel.start();
		return panel;
	}

	private ServerStatusPanel(Composite parent, MongoServerConnection connection) {
		super(parent, SWT.NONE, connection);
		setLayout(GridLayoutBuilder.create().margins(8, 8).build());
		readState();

		Composite toolbar = new Composite(this, SWT.NONE);
		toolbar.setLayout(GridLayoutBuilder.create().columns(3).margins(0, 0).build());
		toolbar.setLayoutData(GridDataBuilder.create().grab(true, false).align(SWT.FILL, SWT.CENTER).build());

		Button select = new Button(toolbar, SWT.PUSH);
		select.setText("Select Charts...");
		select.addListener(SWT.Selection, e -> new ServerStatusChartsDialog(this, getShell()).open());

		Button show = new Button(toolbar, SWT.CHECK);
		show.setText("Show charts");
		show.setSelection(chartsVisible.get());
		show.addSelectionListener(new ServerStatusToggleListener(this));

		errorLabel = new Label(toolbar, SWT.NONE);
		errorLabel.setLayoutData(GridDataBuilder.create().grab(true, false).align(SWT.FILL, SWT.CENTER).build());

		chartArea = new Composite(this, SWT.NONE);
		chartArea.setLayout(GridLayoutBuilder.create().columns(2).equalWidth(true).build());
		chartArea.setLayoutData(GridDataBuilder.create().grab(true, true).align(SWT.FILL, SWT.FILL).build());

		// Polling stops with the panel; shutdownNow also tries to interrupt a read in progress.
		addDisposeListener(e -> poller.shutdownNow());
	}

	private void start() {
		// Fixed delay: the next read starts two seconds after the last one ended, so slow reads
		// never overlap.
		poller.scheduleWithFixedDelay(this::poll, 0, INTERVAL_SECONDS, TimeUnit.SECONDS);
	}

	/** Reads the status once and gives each shown chart its new point (on the polling thread). */
	void poll() {
		Document status = fetcher.fetchStatus();
		// A failed read gives no point; the panel may also have closed during the read.
		if (status == null || isDisposedSafely()) {
			return;
		}
		// poll runs only on the single polling thread, so this swap needs no lock.
		Document previous = previousStatus;
		previousStatus = status;
		// Time is taken on the polling thread, not when the UI thread gets to draw it.
		double second = (System.currentTimeMillis() - startedAt) / 1000.0;
		// Widgets may only be touched on the SWT UI thread.
		getDisplay().asyncExec(() -> {
			if (isDisposed()) {
				return;
			}
			// A successful read clears an earlier error.
			errorLabel.setText("");
			for (ServerStatusChart chart : charts) {
				if (selectedChartIds.contains(chart.id)) {
					chart.show(second, chart.sample(status, previous));
				}
			}
		});
	}

	private boolean isDisposedSafely() {
		// getDisplay() on a disposed widget throws; that counts as disposed too.
		try {
			return isDisposed() || getDisplay().isDisposed();
		} catch (RuntimeException e) {
			return true;
		}
	}

	/** Builds the views of the selected charts again. */
	void applyCharts() {
		for (ServerStatusChart chart : charts) {
			// Every view is torn down first, so unselected charts lose theirs and selected ones
			// are rebuilt in id order.
			chart.disposeView();
			if (selectedChartIds.contains(chart.id)) {
				chart.createView(chartArea);
			}
		}
		refreshCharts();
	}

	/** Shows or hides the charts as chartsVisible says. */
	void refreshCharts() {
		chartArea.setVisible(chartsVisible.get());
		((org.eclipse.swt.layout.GridData) chartArea.getLayoutData()).exclude = !chartsVisible.get();
		layout(true, true);
	}

	/** Called on the polling thread when serverStatus fails. */
	void showFetchError(Exception e) {
		// Only driver errors go to telemetry; the user sees every error.
		if (e instanceof MongoException mongoException) {
			TelemetryReporter.INSTANCE.logFailedReadingServerStatusCharts(mongoException);
		}
		if (isDisposedSafely()) {
			return;
		}
		getDisplay().asyncExec(() -> {
			if (!errorLabel.isDisposed()) {
				errorLabel.setText("Cannot read the server status: " + e.getMessage());
				errorLabel.getParent().layout(true);
			}
		});
	}

	private void readState() {
		PropertyStore store = PropertyStore.getStore(STORE_NAME);
		// By default the first four charts are shown: Connections, Operations, Network and Memory.
		String ids = store.getProperty("selectedCharts", "0,1,2,3");
		for (String id : ids.split(",")) {
			try {
				int chartId = Integer.parseInt(id.trim());
				// Out-of-range ids are dropped and unparsable ones logged and skipped, so a
				// damaged setting cannot break the panel.
				if (chartId >= 0 && chartId < charts.size()) {
					selectedChartIds.add(chartId);
				}
			} catch (NumberFormatException e) {
				Logger.debug("Ignoring chart id {}", id);
			}
		}
		chartsVisible.set(store.getBoolean("chartsVisible", true));
	}

	/** Keeps the chart choice for the next panel. */
	void saveState() {
		PropertyStore store = PropertyStore.getStore(STORE_NAME);
		// Written in id order, e.g. "0,2,5", because the set is a TreeSet.
		store.setProperty("selectedCharts", String.join(",", selectedChartIds.stream().map(String::valueOf).toList()));
		store.setBoolean("chartsVisible", chartsVisible.get());
		store.save();
	}

	/** The panel is not kept with the session; its chart choice is kept in the settings store. */
	@Override
	public CompositeBase getState() {
		return null;
	}
}
