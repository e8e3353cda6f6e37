/*
 * Describes each serverStatus chart as dotted field paths with a unit, a scale and a rate flag,
 * and turns status documents into one value per series. sample() walks each path through nested
 * documents. For rate charts, it divides the counter's growth by the seconds between the two
 * documents' localTime values. createView() builds the JavaFX line chart on the JavaFX thread, and
 * show() appends points there, keeping at most MAX_POINTS per series. Points sent before the chart
 * exists are dropped, and disposeView() clears both view fields.
 */
package t3.eldanex.gui.tabs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;

import t3.utils.gui.fx.chart.swt.canvas.FxSceneCanvas;
import t3.utils.swt.GridDataBuilder;

/**
 * One chart of the server status panel: named series read from each serverStatus document.
 * Counters are shown as their change per second since the previous document, gauges as they are;
 * the last {@value #MAX_POINTS} samples are kept. The id is the chart's position in
 * {@link #createAll()}.
 */
class ServerStatusChart {
	static final int MAX_POINTS = 60;

	final int id;
	final String title;
	final String description;
	private final String unit;
	/**
	 * When true, a series shows a counter's growth per second instead of the reported value.
	 */
	private final boolean rate;
	/**
	 * Divisor for every value; Network uses 1024, so bytes per second become KB per second.
	 */
	private final double scale;
	/**
	 * labels and paths run in parallel, and createView() adds chart series in the same order, so
	 * index i means the same series everywhere.
	 */
	private final List<String> labels = new ArrayList<>();
	private final List<String[]> paths = new ArrayList<>();

	private FxSceneCanvas canvas;
	private LineChart<Number, Number> lineChart;

	private ServerStatusChart(int id, String title, String description, String unit, boolean rate, double scale) {
		this.id = id;
		this.title = title;
		this.description = description;
		this.unit = unit;
		this.rate = rate;
		this.scale = scale;
	}

	/**
	 * "globalLock.activeClients.readers" becomes three keys, which are read one level at a time.
	 */
	private ServerStatusChart series(String label, String path) {
		labels.add(label);
		paths.add(path.split("\\."));
		return this;
	}

	/** All charts the panel offers, ids in list order. */
	static List<ServerStatusChart> createAll() {
		// Each chart takes all.size() as its id before it is added, so ids run 0, 1, 2 and so on
		// in list order.
		List<ServerStatusChart> all = new ArrayList<>();
		all.add(new ServerStatusChart(all.size(), "Connections", "Open and available client connections.", "connections", false, 1)
				.series("current", "connections.current").series("available", "connections.available"));
		all.add(new ServerStatusChart(all.size(), "Operations", "Operations per second, by type (opcounters).", "ops/s", true, 1)
				.series("insert", "opcounters.insert").series("query", "opcounters.query")
				.series("update", "opcounters.update").series("delete", "opcounters.delete")
				.series("getmore", "opcounters.getmore").series("command", "opcounters.command"));
		all.add(new ServerStatusChart(all.size(), "Network", "Bytes received and sent per second.", "KB/s", true, 1024)
				.series("in", "network.bytesIn").series("out", "network.bytesOut"));
		all.add(new ServerStatusChart(all.size(), "Memory", "Resident and virtual memory of the server process.", "MB", false, 1)
				.series("resident", "mem.resident").series("virtual", "mem.virtual"));
		all.add(new ServerStatusChart(all.size(), "Active Clients", "Clients running read and write operations.", "clients", false, 1)
				.series("readers", "globalLock.activeClients.readers").series("writers", "globalLock.activeClients.writers"));
		all.add(new ServerStatusChart(all.size(), "Queued Operations", "Operations waiting for a lock.", "operations", false, 1)
				.series("readers", "globalLock.currentQueue.readers").series("writers", "globalLock.currentQueue.writers"));
		all.add(new ServerStatusChart(all.size(), "Open Cursors", "Cursors the server keeps open for clients.", "cursors", false, 1)
				.series("open", "metrics.cursor.open.total").series("no timeout", "metrics.cursor.open.noTimeout"));
		all.add(new ServerStatusChart(all.size(), "Document Operations", "Documents inserted, returned, updated and deleted per second.", "docs/s", true, 1)
				.series("inserted", "metrics.document.inserted").series("returned", "metrics.document.returned")
				.series("updated", "metrics.document.updated").series("deleted", "metrics.document.deleted"));
		all.add(new ServerStatusChart(all.size(), "Asserts", "Assertions raised per second, by kind.", "asserts/s", true, 1)
				.series("regular", "asserts.regular").series("warning", "asserts.warning")
				.series("msg", "asserts.msg").series("user", "asserts.user"));
		return all;
	}

	/**
	 * The value of each series in this status, in the chart's unit; NaN where the server does not
	 * report it, and for counters also where there is no earlier status to compare with.
	 */
	double[] sample(Document status, Document previous) {
		double[] values = new double[paths.size()];
		Arrays.fill(values, Double.NaN);
		// Without a previous document, seconds is 0 and every rate series stays NaN.
		double seconds = previous == null ? 0 : secondsBetween(previous, status);
		for (int i = 0; i < paths.size(); i++) {
			Double now = number(status, paths.get(i));
			if (now == null) {
				continue;
			}
			if (!rate) {
				values[i] = now / scale;
			} else if (seconds > 0) {
				Double before = number(previous, paths.get(i));
				if (before != null) {
					// Example: opcounters.insert going from 1000 to 1010 over 2 seconds gives 10 /
					// 2 / 1 = 5 ops/s. A counter that went down gives 0 instead of a negative
					// rate.
					values[i] = Math.max(0, now - before) / seconds / scale;
				}
			}
		}
		return values;
	}

	private static double secondsBetween(Document previous, Document status) {
		Object before = previous.get("localTime");
		Object now = status.get("localTime");
		// Unless both localTime values are dates, this returns 0 and rate series stay NaN for this
		// sample.
		if (before instanceof Date b && now instanceof Date n) {
			return (n.getTime() - b.getTime()) / 1000.0;
		}
		return 0;
	}

	private static Double number(Document document, String[] path) {
		Object value = document;
		for (String key : path) {
			// A missing or non-document level on the way yields null, so the series is skipped.
			if (!(value instanceof Document d)) {
				return null;
			}
			value = d.get(key);
		}
		// Any Number type is widened to double; any other value counts as missing.
		return value instanceof Number n ? n.doubleValue() : null;
	}

	// ---- view ----

	/** Builds the chart in the parent; it is drawn on the JavaFX thread. */
	void createView(Composite parent) {
		canvas = new FxSceneCanvas(parent, SWT.NONE);
		canvas.setLayoutData(GridDataBuilder.create().grab(true, true).align(SWT.FILL, SWT.FILL).hint(SWT.DEFAULT, 220).build());
		// Captured so the queued task builds on this canvas even if the field changes later.
		FxSceneCanvas target = canvas;
		Platform.runLater(() -> {
			NumberAxis time = new NumberAxis();
			time.setLabel("seconds");
			// The x axis counts seconds from the panel's start, so zero is not forced into range
			// and the window moves along.
			time.setForceZeroInRange(false);
			NumberAxis values = new NumberAxis();
			values.setLabel(unit);
			LineChart<Number, Number> chart = new LineChart<>(time, values);
			chart.setTitle(title);
			chart.setAnimated(false);
			chart.setCreateSymbols(false);
			for (String label : labels) {
				XYChart.Series<Number, Number> series = new XYChart.Series<>();
				series.setName(label);
				chart.getData().add(series);
			}
			// lineChart is written here on the JavaFX thread, and show() reads it on that thread
			// too.
			lineChart = chart;
			target.setScene(new Scene(chart));
		});
	}

	void disposeView() {
		if (canvas != null && !canvas.isDisposed()) {
			canvas.dispose();
		}
		// The fields are cleared even if the canvas was already disposed, so show() stops drawing.
		canvas = null;
		lineChart = null;
	}

	/** Adds one sample at the given second and draws the chart again. */
	void show(double second, double[] values) {
		// Nothing is drawn before createView() or after disposeView().
		FxSceneCanvas target = canvas;
		if (target == null) {
			return;
		}
		Platform.runLater(() -> {
			LineChart<Number, Number> chart = lineChart;
			// The chart may not be built yet, because createView()'s task runs later, or the
			// canvas may be gone; in either case the sample is dropped.
			if (chart == null || target.isDisposed()) {
				return;
			}
			// Bounded by both lengths, so a longer values array cannot index past the series.
			for (int i = 0; i < values.length && i < chart.getData().size(); i++) {
				// A NaN value adds no point to its series.
				if (Double.isNaN(values[i])) {
					continue;
				}
				List<XYChart.Data<Number, Number>> points = chart.getData().get(i).getData();
				points.add(new XYChart.Data<>(second, values[i]));
				// Once a series has 61 points, its oldest point is removed.
				if (points.size() > MAX_POINTS) {
					points.remove(0);
				}
			}
			// Hands the chart's scene to the canvas again, which is how this method redraws after
			// adding points.
			target.setScene(chart.getScene());
		});
	}
}
