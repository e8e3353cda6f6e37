package t3.eldanex.gui.tour;

import java.util.TreeMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolTip;

/**
 * The feature tour of the collection tab, shown once: a balloon points at one part of the tab
 * after the other (query editor, results, toolbar, status line); clicking the balloon goes on to
 * the next step. Steps are numbered; {@link #start()} runs the step after the current one.
 */
public final class FeatureTour {

	private record Step(Runnable action, Control anchor) {
	}

	private static FeatureTour instance;

	private final Shell shell;
	/**
	 * Sorted by index, so steps run in index order whatever order they were added in.
	 */
	private final TreeMap<Integer, Step> steps = new TreeMap<>();
	/**
	 * -1 so that start() first runs the lowest index of 0 or more; negative indexes never run.
	 */
	private int current = -1;
	private ToolTip balloon;
	private Control highlighted;

	private FeatureTour(Shell shell) {
		this.shell = shell;
	}

	/** Begins a new tour in the shell (ending one that runs). */
	public static void show(Shell shell) {
		// One tour at a time; the old one loses its balloon and ends.
		if (instance != null) instance.finish();
		instance = new FeatureTour(shell);
	}

	/** The last tour begun (an ended one does nothing more), or null before the first. */
	public static FeatureTour getInstance() {
		return instance;
	}

	/** The step's action, and the control it points at (null for none). */
	public void addStep(int index, Runnable action, Control anchor) {
		steps.put(index, new Step(action, anchor));
	}

	/** Runs the next step; after the last one the tour ends. */
	public void start() {
		Integer next = steps.higherKey(current);
		if (next == null) {
			finish();
			return;
		}
		current = next;
		steps.get(next).action().run();
	}

	public void highlightQueryEditor(Control editor) {
		highlight(editor, "Query", "Type a query here, then run it to see the documents it finds.");
	}

	public void highlightResults(Control results) {
		highlight(results, "Results", "The documents of the query, as a tree, a table or JSON.");
	}

	public void highlightToolbar(Control toolbar) {
		highlight(toolbar, "Toolbar", "Page through the results, refresh them and switch between the views.");
	}

	public void highlightStatus(Control status) {
		highlight(status, "Status", "How many documents the query found and how long it took.");
	}

	private void highlight(Control control, String title, String text) {
		hideBalloon();
		if (control == null || control.isDisposed() || shell.isDisposed()) {
			// A missing or disposed control, or a closed shell, skips straight to the next step.
			start();
			return;
		}
		highlighted = control;
		balloon = new ToolTip(shell, SWT.BALLOON | SWT.ICON_INFORMATION);
		balloon.setText(title);
		balloon.setMessage(text + "\n\n(Click to continue.)");
		balloon.addListener(SWT.Selection, e -> start());
		place();
		balloon.setVisible(true);
	}

	private void place() {
		Point size = highlighted.getSize();
		// The balloon points at the control's centre, in display coordinates.
		balloon.setLocation(highlighted.toDisplay(size.x / 2, size.y / 2));
	}

	/** The shell was moved or resized: the balloon follows its control. */
	public void update(boolean resized) {
		// Nothing to move while no balloon is up or its control is gone.
		if (balloon != null && !balloon.isDisposed() && highlighted != null && !highlighted.isDisposed()) {
			place();
		}
	}

	/** Ends the tour. */
	public void finish() {
		hideBalloon();
		// MAX_VALUE has no higher key, so any later start() just ends the tour again.
		current = Integer.MAX_VALUE;
	}

	private void hideBalloon() {
		if (balloon != null && !balloon.isDisposed()) balloon.dispose();
		balloon = null;
		highlighted = null;
	}
}
