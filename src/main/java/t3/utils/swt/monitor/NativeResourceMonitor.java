package t3.utils.swt.monitor;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.DeviceData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Debug aid: a display that records every native resource (colour, font, image, GC, cursor ...)
 * it allocates, and a window that counts the live ones by type, showing only those allocated by
 * code in the given packages. A count that keeps growing points at a leak.
 */
public class NativeResourceMonitor {

	private static final int REFRESH_MS = 2000;

	private final Display display;
	private Shell window;
	private Table table;
	private Set<String> packagePrefixes = Set.of();
	private boolean running;

	/** Creates the display that tracks its resources; create it instead of a plain {@code new Display()}. */
	public NativeResourceMonitor() {
		DeviceData data = new DeviceData();
		// Tracking must be on before the display is built; only then does getDeviceData fill
		// objects and errors.
		data.tracking = true;
		display = new Display(data);
	}

	public Display getDisplay() {
		return display;
	}

	/**
	 * Opens the window (or brings it up again) and refreshes it every two seconds. Only resources
	 * allocated from classes whose name starts with one of the prefixes are counted.
	 */
	public void show(Shell parent, Set<String> prefixes) {
		// The prefixes are replaced on every call, including when the window already exists.
		packagePrefixes = prefixes;
		if (window == null || window.isDisposed()) {
			window = new Shell(parent, SWT.SHELL_TRIM | SWT.MODELESS);
			window.setText("Native resources");
			window.setLayout(new GridLayout(1, false));
			table = new Table(window, SWT.BORDER | SWT.FULL_SELECTION);
			table.setHeaderVisible(true);
			table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			new TableColumn(table, SWT.NONE).setText("Type");
			new TableColumn(table, SWT.RIGHT).setText("Live");
			Button refresh = new Button(window, SWT.PUSH);
			refresh.setText("Refresh");
			refresh.addListener(SWT.Selection, e -> refresh());
			window.setSize(320, 400);
		}
		running = true;
		refresh();
		window.open();
		display.timerExec(REFRESH_MS, this::scheduledRefresh);
	}

	private void scheduledRefresh() {
		// After stop() or once the window is closed, this returns without rescheduling, so the
		// timer chain ends.
		if (!running || window == null || window.isDisposed()) {
			return;
		}
		refresh();
		display.timerExec(REFRESH_MS, this::scheduledRefresh);
	}

	private void refresh() {
		if (table == null || table.isDisposed()) {
			return;
		}
		DeviceData data = display.getDeviceData();
		// A TreeMap, so the rows come out sorted by type name.
		Map<String, Integer> counts = new TreeMap<>();
		// objects and errors are parallel arrays: errors[i] holds the stack trace taken when
		// objects[i] was allocated.
		for (int i = 0; i < data.objects.length; i++) {
			if (data.objects[i] != null && allocatedInPackages(data.errors[i])) {
				counts.merge(data.objects[i].getClass().getSimpleName(), 1, Integer::sum);
			}
		}
		table.removeAll();
		counts.forEach((type, count) -> {
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(new String[] { type, Integer.toString(count) });
		});
		// Columns are packed after the rows are filled, so they fit the widest text.
		for (TableColumn column : table.getColumns()) {
			column.pack();
		}
	}

	private boolean allocatedInPackages(Error allocation) {
		// A resource with no trace, or an empty prefix set, is always counted.
		if (allocation == null || packagePrefixes.isEmpty()) {
			return true;
		}
		// Any frame of the trace can match, not only the allocating one. So a resource created by
		// library code called from these packages is counted.
		for (StackTraceElement frame : allocation.getStackTrace()) {
			for (String prefix : packagePrefixes) {
				if (frame.getClassName().startsWith(prefix)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Stops refreshing the window. */
	public void stop() {
		// The window stays open, and its Refresh button still works.
		running = false;
	}

	/** Closes the window. */
	public void close() {
		if (window != null && !window.isDisposed()) {
			window.dispose();
		}
	}
}
