package t3.utils.swt;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Scrollable;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;
import org.pmw.tinylog.Logger;

import t3.utils.componentids.ComponentIds;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.gui.theming.Theme;
import t3.utils.gui.theming.ThemeSettings;
import t3.utils.settings.AiSettingsChecker;
import t3.utils.settings.BoundsStore;

/**
 * Static SWT helpers: widget state checks, running code on the UI thread, scaling by screen DPI,
 * small widget factories and border painting.
 *
 * Every check treats a null widget as gone. The runners that take a widget run on that widget's
 * display and skip the work when the widget is gone by the time it would run.
 */
public final class SwtUtils {

	/** Screen DPI that sizes written for a standard screen assume. */
	private static final int BASE_DPI = 96;

	/**
	 * Written only on the UI thread, by the first call there. It is volatile so that other threads
	 * see the value once set.
	 */
	private static volatile Point dpi;

	private SwtUtils() {
	}

	// ---- state checks ------------------------------------------------------------------------

	public static boolean isDisposed(Widget widget) {
		// Null counts as disposed, so callers need no separate null check.
		return widget == null || widget.isDisposed();
	}

	public static boolean isDisposed(Display display) {
		return display == null || display.isDisposed();
	}

	public static boolean isNullOrDisposed(Widget widget) {
		return isDisposed(widget);
	}

	public static boolean isDisposedOrNull(Widget widget) {
		return isDisposed(widget);
	}

	public static boolean isAbsent(Widget widget) {
		return isDisposed(widget);
	}

	/** True for a null or disposed widget: such a widget takes no more updates. */
	public static boolean isBusy(Widget widget) {
		return isDisposed(widget);
	}

	public static boolean isAlive(Widget widget) {
		return !isDisposed(widget);
	}

	public static boolean isAlive(Display display) {
		return !isDisposed(display);
	}

	public static boolean isNotDisposed(Widget widget) {
		return !isDisposed(widget);
	}

	public static boolean isLive(Widget widget) {
		return !isDisposed(widget);
	}

	public static boolean isUsable(Widget widget) {
		return !isDisposed(widget);
	}

	public static boolean isValid(Widget widget) {
		return !isDisposed(widget);
	}

	public static boolean isPresent(Widget widget) {
		return !isDisposed(widget);
	}

	public static boolean isDisplayDisposed(Display display) {
		return isDisposed(display);
	}

	/** True when any of the widgets is null or disposed. */
	public static boolean anyDisposed(Widget... widgets) {
		// An empty list has nothing disposed, so this gives false and allValid gives true.
		for (Widget widget : widgets) {
			if (isDisposed(widget)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isAnyDisposed(Widget... widgets) {
		return anyDisposed(widgets);
	}

	/** True when every widget is alive. */
	public static boolean allValid(Widget... widgets) {
		return !anyDisposed(widgets);
	}

	/** True when the control carries a component id (see {@link ComponentIds#COMPONENT_ID_KEY}). */
	public static boolean hasName(Control control) {
		// A disposed control never counts as carrying an id, even if data was set on it.
		return !isDisposed(control) && control.getData(ComponentIds.COMPONENT_ID_KEY) != null;
	}

	// ---- running on the UI thread ------------------------------------------------------------

	public static Display getDisplay() {
		// Creates the default display if there is none yet, and the calling thread then becomes
		// its UI thread.
		return Display.getDefault();
	}

	private static Display displayOf(Widget widget) {
		return isDisposed(widget) ? null : widget.getDisplay();
	}

	private static boolean onThreadOf(Display display) {
		// A null display is never the current thread's, so callers fall back to post, which drops
		// the work.
		return display != null && display.getThread() == Thread.currentThread();
	}

	/**
	 * Work for a null or disposed display is dropped silently. asyncExec on a disposed display
	 * would throw.
	 */
	private static void post(Display display, Runnable runnable) {
		if (!isDisposed(display)) {
			display.asyncExec(runnable);
		}
	}

	/** Runs later on the UI thread, even when called from it. */
	public static void asyncExec(Runnable runnable) {
		post(getDisplay(), runnable);
	}

	/** Runs later on the widget's UI thread, unless the widget is gone by then. */
	public static void asyncExec(Widget widget, Runnable runnable) {
		// The widget is checked twice: when posting, to find its display, and again when the work
		// runs, since it may be disposed in between.
		post(displayOf(widget), () -> {
			if (!isDisposed(widget)) {
				runnable.run();
			}
		});
	}

	public static void asyncExecIfAlive(Widget widget, Runnable runnable) {
		asyncExec(widget, runnable);
	}

	public static void runAsync(Runnable runnable) {
		asyncExec(runnable);
	}

	public static void runAsync(Widget widget, Runnable runnable) {
		asyncExec(widget, runnable);
	}

	public static void runAsyncDeferred(Runnable runnable) {
		asyncExec(runnable);
	}

	public static void runLater(Runnable runnable) {
		asyncExec(runnable);
	}

	public static void runLater(Widget widget, Runnable runnable) {
		asyncExec(widget, runnable);
	}

	public static void runOnUiThread(Runnable runnable) {
		asyncExec(runnable);
	}

	public static void runOnUiThread(Widget widget, Runnable runnable) {
		asyncExec(widget, runnable);
	}

	public static void runOnUiThreadAsync(Runnable runnable) {
		asyncExec(runnable);
	}

	public static void runOnUiThreadAsync(Widget widget, Runnable runnable) {
		asyncExec(widget, runnable);
	}

	public static void runOnUi(Runnable runnable) {
		asyncExec(runnable);
	}

	public static void runOnUi(Widget widget, Runnable runnable) {
		asyncExec(widget, runnable);
	}

	public static void runInUiThread(Runnable runnable) {
		asyncExec(runnable);
	}

	/**
	 * Runs later on the UI thread of the owner: a display, a widget (skipped once it is gone) or any
	 * other object shown on the default display.
	 */
	public static void runInUiThread(Object owner, Runnable runnable) {
		if (owner instanceof Display display) {
			// A Display owner gets no check beyond its own disposal.
			post(display, runnable);
		} else if (owner instanceof Widget widget) {
			asyncExec(widget, runnable);
		} else {
			asyncExec(runnable);
		}
	}

	/** Runs on the UI thread: at once when called from it, else later. */
	public static void runOnDisplay(Runnable runnable) {
		Display display = getDisplay();
		if (onThreadOf(display)) {
			// Runs inline, before the caller's next statement. Posted work would run only after
			// the events already queued.
			runnable.run();
		} else {
			post(display, runnable);
		}
	}

	public static void runOnDisplay(Display display, Runnable runnable) {
		if (onThreadOf(display)) {
			runnable.run();
		} else {
			post(display, runnable);
		}
	}

	/** Runs on the widget's UI thread while the widget is alive: at once when called from it, else later. */
	public static void runOnDisplay(Widget widget, Runnable runnable) {
		Display display = displayOf(widget);
		// For a dead widget the display is null, so the work is posted to nothing and never runs,
		// not even on the UI thread.
		if (onThreadOf(display)) {
			runnable.run();
		} else {
			asyncExec(widget, runnable);
		}
	}

	public static void runInUi(Widget widget, Runnable runnable) {
		runOnDisplay(widget, runnable);
	}

	public static void runInUi(Viewer viewer, Runnable runnable) {
		runOnDisplay(viewer == null ? null : viewer.getControl(), runnable);
	}

	public static void runIfAlive(Widget widget, Runnable runnable) {
		runOnDisplay(widget, runnable);
	}

	public static void execIfAlive(Widget widget, Runnable runnable) {
		runOnDisplay(widget, runnable);
	}

	/** Runs on the UI thread and waits for it. */
	public static void runSync(Runnable runnable) {
		// The caller blocks until the work is done. On the UI thread it runs at once. With a
		// disposed display nothing runs and nothing waits.
		Display display = getDisplay();
		if (!isDisposed(display)) {
			display.syncExec(runnable);
		}
	}

	public static void runOnUiThreadSync(Runnable runnable) {
		runSync(runnable);
	}

	public static void runOnUiThreadSync(Widget widget, Runnable runnable) {
		Display display = displayOf(widget);
		if (display != null) {
			// Checked again inside, since the widget may be disposed while the caller waits.
			display.syncExec(() -> {
				if (!isDisposed(widget)) {
					runnable.run();
				}
			});
		}
	}

	/** Runs on the UI thread (at once when called from it); a failure is logged, not thrown. */
	public static void runSafely(Runnable runnable) {
		// Only RuntimeExceptions are caught; Errors still propagate. Posted work logs its failure
		// instead of throwing into the event loop.
		runOnDisplay(() -> {
			try {
				runnable.run();
			} catch (RuntimeException e) {
				Logger.error(e, "UI task failed");
			}
		});
	}

	public static void runOnDispose(Widget widget, Runnable runnable) {
		// Unlike the helpers above, this needs a non-null widget.
		widget.addDisposeListener(e -> runnable.run());
	}

	/** Runs once the pending layout has been done, while the control is alive. */
	public static void runOnLayout(Control control, Runnable runnable) {
		// Only posts the work: it runs after the events already queued, and only while the control
		// is alive.
		asyncExec(control, runnable);
	}

	/** Runs later, when the focus has settled, while the control is alive. */
	public static void runWithFocus(Control control, Runnable runnable) {
		// Only posts the work, as runOnLayout does.
		asyncExec(control, runnable);
	}

	// ---- shells ------------------------------------------------------------------------------

	/** Activates the shell that holds the control. */
	public static void activate(Control control) {
		// getShell() on a shell returns the shell itself, so this also works when given a shell.
		if (!isDisposed(control) && !control.getShell().isDisposed()) {
			control.getShell().setActive();
		}
	}

	public static void activateShell(Shell shell) {
		activate(shell);
	}

	public static void restoreFocus(Shell shell) {
		activate(shell);
	}

	/** Restores a minimised shell and brings it in front of the other windows. */
	public static void bringToFront(Shell shell) {
		if (isDisposed(shell)) {
			return;
		}
		// A minimised shell is restored first, so the activated window is visible.
		if (shell.getMinimized()) {
			shell.setMinimized(false);
		}
		shell.forceActive();
	}

	/** Centres the shell on its parent. */
	public static void alignToParent(Shell parent, Shell shell) {
		if (isDisposed(parent) || isDisposed(shell)) {
			return;
		}
		Rectangle p = parent.getBounds();
		Point size = shell.getSize();
		// Example: a parent at x 100 with width 800 and a shell 400 wide give x 300. A shell
		// larger than its parent gets a negative offset and overhangs it.
		shell.setLocation(p.x + (p.width - size.x) / 2, p.y + (p.height - size.y) / 2);
	}

	/** Gives a dialog shell the window images of its parent and the theme colours. */
	public static void applyShellStyle(Shell parent, Shell shell) {
		if (isDisposed(shell)) {
			return;
		}
		// The parent's images are copied only when it has some. Otherwise the shell keeps its own.
		if (!isDisposed(parent) && parent.getImages().length > 0) {
			shell.setImages(parent.getImages());
		}
		applyDefaults(shell);
	}

	public static Monitor getMonitorOf(Shell shell) {
		// Needs a non-null shell.
		return shell.getMonitor();
	}

	/**
	 * Names the screen setup the shell is shown on (the sizes of the display's monitors), so that
	 * sizes and positions are saved apart for each setup.
	 */
	public static String getScreenKey(Shell shell) {
		// A gone shell falls back to the default display.
		Display display = isDisposed(shell) ? getDisplay() : shell.getDisplay();
		StringBuilder key = new StringBuilder();
		for (Monitor monitor : display.getMonitors()) {
			Rectangle b = monitor.getBounds();
			if (key.length() > 0) {
				key.append('_');
			}
			// Example: monitors of 1920x1080 and 2560x1440 give "1920x1080_2560x1440", in the
			// order the display lists them.
			key.append(b.width).append('x').append(b.height);
		}
		return key.toString();
	}

	public static String getLayoutKey(Shell shell) {
		return getScreenKey(shell);
	}

	public static String shellName(Shell shell) {
		return getScreenKey(shell);
	}

	/**
	 * Keeps the shell's size, position and maximised state in the settings under the prefix and
	 * the screen setup: restores them now and stores them whenever they change.
	 */
	public static void applyShellPrefix(Shell shell, String prefix) {
		AiSettingsChecker settings = AiSettingsChecker.getInstance();
		BoundsStore store = settings.getBoundsStore();
		// The prefix is joined with no separator, unlike the key in persistSash, which adds ".".
		String key = prefix + getScreenKey(shell);
		Point size = store.loadSize(key, null);
		if (size != null) {
			shell.setSize(size);
		}
		Point location = store.loadLocation(key, null);
		if (location != null) {
			shell.setLocation(location);
		}
		// Maximised after size and location are set, so un-maximising returns to the restored
		// bounds.
		if (Boolean.TRUE.equals(settings.getValue(key + ".maximized"))) {
			shell.setMaximized(true);
		}
		Listener saver = e -> {
			// While minimised nothing is stored, so the last normal bounds and state stay.
			if (shell.isDisposed() || shell.getMinimized()) {
				return;
			}
			settings.putValue(key + ".maximized", shell.getMaximized());
			// Bounds are stored only when not maximised, so the saved size is the normal window's,
			// not the screen's.
			if (!shell.getMaximized()) {
				store.saveSize(key, shell.getSize());
				store.saveLocation(key, shell.getLocation());
			}
		};
		shell.addListener(SWT.Resize, saver);
		shell.addListener(SWT.Move, saver);
	}

	/**
	 * Restores the sash weights stored under the prefix and the screen setup of the shell, and
	 * calls the saver whenever the panes are resized, so that it can store them.
	 */
	public static void registerSashPersistence(Shell shell, String prefix, SashForm sash, Listener saver) {
		// The key is the prefix and the screen setup with no separator. Storing the weights is
		// left to the saver.
		int[] weights = toWeights(AiSettingsChecker.getInstance().getSettings().getValue(prefix + getLayoutKey(shell)));
		applyWeights(sash, weights);
		for (Control pane : panes(sash)) {
			// Listens on the panes, because dragging the sash resizes them.
			pane.addListener(SWT.Resize, saver);
		}
	}

	/** Restores the sash weights stored under the key and the shell's screen setup, and stores them on change. */
	public static void persistSash(Shell shell, String key, SashForm sash) {
		String paneKey = key + "." + getLayoutKey(shell);
		AiSettingsChecker.PaneSizes sizes = AiSettingsChecker.getInstance().getPaneSizes();
		applyWeights(sash, sizes.get(paneKey, null));
		Listener saver = e -> {
			// With a maximised pane the weights are not stored, so the last real split is kept.
			if (!sash.isDisposed() && sash.getMaximizedControl() == null) {
				sizes.put(paneKey, sash.getWeights());
			}
		};
		for (Control pane : panes(sash)) {
			pane.addListener(SWT.Resize, saver);
		}
	}

	private static List<Control> panes(SashForm sash) {
		List<Control> panes = new ArrayList<>();
		for (Control child : sash.getChildren()) {
			// A SashForm's children include its Sash dividers. Only the panes have weights.
			if (!(child instanceof Sash)) {
				panes.add(child);
			}
		}
		return panes;
	}

	private static void applyWeights(SashForm sash, int[] weights) {
		// Weights are applied only with one per pane. setWeights rejects a count that does not
		// match.
		if (weights != null && weights.length == panes(sash).size()) {
			sash.setWeights(weights);
		}
	}

	private static int[] toWeights(Object value) {
		// Weights may be stored as an int array or as a list of numbers. Example: [3, 7] gives {3,
		// 7}; 2.7 gives 2, truncated by intValue().
		if (value instanceof int[] array) {
			return array;
		}
		if (value instanceof List<?> list) {
			int[] array = new int[list.size()];
			for (int i = 0; i < array.length; i++) {
				if (!(list.get(i) instanceof Number number)) {
					// One non-number element makes the whole stored value unusable.
					return null;
				}
				array[i] = number.intValue();
			}
			return array;
		}
		return null;
	}

	// ---- scaling -----------------------------------------------------------------------------

	private static Point dpi() {
		Point value = dpi;
		if (value == null) {
			Display display = getDisplay();
			// Off the UI thread the DPI cannot be read, so 96 is assumed and not cached. A later
			// call on the UI thread stores the real value.
			if (!onThreadOf(display)) {
				return new Point(BASE_DPI, BASE_DPI);
			}
			value = display.getDPI();
			dpi = value;
		}
		return value;
	}

	public static int getDpiX() {
		return dpi().x;
	}

	public static int getDpiY() {
		return dpi().y;
	}

	/** A horizontal size given for a 96 DPI screen, in pixels of this screen. */
	public static int scaleX(int value) {
		// Example: 100 at 144 DPI gives 150.
		return Math.round(value * getDpiX() / (float) BASE_DPI);
	}

	/** A vertical size given for a 96 DPI screen, in pixels of this screen. */
	public static int scaleY(int value) {
		return Math.round(value * getDpiY() / (float) BASE_DPI);
	}

	public static int scale(int value) {
		return scaleX(value);
	}

	public static int scaleWidth(int value) {
		return scaleX(value);
	}

	public static int scaleHorizontal(int value) {
		return scaleX(value);
	}

	public static int convertWidth(int value) {
		return scaleX(value);
	}

	/** A measured width: measured sizes are already in pixels of this screen, so it is kept. */
	public static int adjustWidth(int pixels) {
		return pixels;
	}

	public static int scaleHeight(int value) {
		return scaleY(value);
	}

	public static int scaleVertical(int value) {
		return scaleY(value);
	}

	public static int convertHeight(int value) {
		return scaleY(value);
	}

	/** A measured height: measured sizes are already in pixels of this screen, so it is kept. */
	public static int adjustHeight(int pixels) {
		return pixels;
	}

	/** The inverse of {@link #scaleHeight}. */
	public static int unscaleHeight(int pixels) {
		// Example: 150 pixels at 144 DPI gives 100. A round trip through scaleHeight can be off by
		// one after rounding.
		return Math.round(pixels * BASE_DPI / (float) getDpiY());
	}

	private static FontMetrics dialogFontMetrics() {
		// Each call creates and frees a GC. Loops should measure once.
		GC gc = new GC(getDisplay());
		try {
			gc.setFont(JFaceResources.getDialogFont());
			return gc.getFontMetrics();
		} finally {
			gc.dispose();
		}
	}

	public static int dluToPixelX(int dlus) {
		// One horizontal dialog unit is a quarter of the dialog font's average character width.
		return Dialog.convertHorizontalDLUsToPixels(dialogFontMetrics(), dlus);
	}

	public static int dluToPixelY(int dlus) {
		// One vertical dialog unit is an eighth of the dialog font's height.
		return Dialog.convertVerticalDLUsToPixels(dialogFontMetrics(), dlus);
	}

	/** The height of that many lines of the dialog font. */
	public static int linesToPixels(int lines) {
		return dialogFontMetrics().getHeight() * lines;
	}

	// ---- widget state ------------------------------------------------------------------------

	/** Enables a control, menu item, tool item or scroll bar that is alive. */
	public static void setEnabled(Widget widget, boolean enabled) {
		if (isDisposed(widget)) {
			return;
		}
		// Control comes first. Widgets of other kinds are ignored.
		if (widget instanceof Control control) {
			control.setEnabled(enabled);
		} else if (widget instanceof MenuItem item) {
			item.setEnabled(enabled);
		} else if (widget instanceof ToolItem item) {
			item.setEnabled(enabled);
		} else if (widget instanceof ScrollBar bar) {
			bar.setEnabled(enabled);
		} else if (widget instanceof Menu menu) {
			menu.setEnabled(enabled);
		}
	}

	public static void setItemEnabled(Widget widget, boolean enabled) {
		setEnabled(widget, enabled);
	}

	public static void setEnabledIfAlive(Widget widget, boolean enabled) {
		setEnabled(widget, enabled);
	}

	public static void setControlEnabled(Control control, boolean enabled) {
		setEnabled(control, enabled);
	}

	/** Enables or disables the control and everything inside it. */
	public static void setEnabledRecursively(Control control, boolean enabled) {
		if (isDisposed(control)) {
			return;
		}
		if (control instanceof Composite composite) {
			for (Control child : composite.getChildren()) {
				// Children are set too. Enabling a control later re-enables every child, including
				// ones that were disabled on their own.
				setEnabledRecursively(child, enabled);
			}
		}
		control.setEnabled(enabled);
	}

	public static void setEnabledRecursive(Control control, boolean enabled) {
		setEnabledRecursively(control, enabled);
	}

	/** Sets the text of an item or text-bearing control that is alive. */
	public static void setText(Widget widget, String text) {
		if (isDisposed(widget)) {
			return;
		}
		// Item covers menu items, tool items, tab items and columns.
		if (widget instanceof Item item) {
			item.setText(text);
		} else if (widget instanceof Label label) {
			label.setText(text);
		} else if (widget instanceof Button button) {
			button.setText(text);
		} else if (widget instanceof Link link) {
			link.setText(text);
		} else if (widget instanceof Text t) {
			t.setText(text);
		} else if (widget instanceof Shell shell) {
			shell.setText(text);
		}
	}

	public static void setBackground(Control control, Color color) {
		if (!isDisposed(control)) {
			control.setBackground(color);
		}
	}

	public static void setBackgroundIfAlive(Control control, Color color) {
		setBackground(control, color);
	}

	public static void setForeground(Control control, Color color) {
		if (!isDisposed(control)) {
			control.setForeground(color);
		}
	}

	/** Sets the background of the composite's children that are of one of the given classes. */
	public static void setChildBackgrounds(Composite composite, Color color, Class<?>[] types) {
		if (isDisposed(composite)) {
			return;
		}
		for (Control child : composite.getChildren()) {
			for (Class<?> type : types) {
				// Only direct children are affected. The first matching class is enough, hence the
				// break.
				if (type.isInstance(child)) {
					child.setBackground(color);
					break;
				}
			}
		}
	}

	public static void setLayoutData(Control control, Object layoutData) {
		if (!isDisposed(control)) {
			control.setLayoutData(layoutData);
		}
	}

	public static void applyLayoutData(Control control, Object layoutData) {
		setLayoutData(control, layoutData);
	}

	/** Indents the control within its grid cell. */
	public static void applyIndent(Control control, int indent) {
		if (isDisposed(control)) {
			return;
		}
		// An existing GridData is changed in place. A new one is made only under a GridLayout,
		// because other layouts expect other layout data; otherwise nothing changes.
		GridData data = control.getLayoutData() instanceof GridData gd ? gd : gridDataFor(control);
		if (data != null) {
			data.horizontalIndent = indent;
			// Set again so a new GridData gets attached. The parent must still be laid out for the
			// indent to show.
			control.setLayoutData(data);
		}
	}

	/** A new GridData for a control whose parent lays out with a GridLayout, else null. */
	private static GridData gridDataFor(Control control) {
		return control.getParent() != null && control.getParent().getLayout() instanceof GridLayout ? new GridData() : null;
	}

	/** A GridData that fills and grabs the row, for a control whose parent lays out with a GridLayout. */
	private static void fillRow(Control control) {
		if (gridDataFor(control) != null) {
			// Replaces any layout data the control already had.
			control.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		}
	}

	/** The space right or left of a tool bar inside its parent. */
	public static void setToolBarMargin(ToolBar toolBar, int margin, boolean left) {
		// Only when the parent uses a GridLayout. The margin is the parent's, so everything in the
		// parent moves, not only the tool bar.
		if (isDisposed(toolBar) || !(toolBar.getParent().getLayout() instanceof GridLayout layout)) {
			return;
		}
		if (left) {
			layout.marginLeft = margin;
		} else {
			layout.marginRight = margin;
		}
		// Passing true drops the cached sizes, so the new margin takes effect.
		toolBar.getParent().layout(true);
	}

	/** Lays out the composite and its parent again after children were added. */
	public static void relayout(Composite composite) {
		if (isDisposed(composite)) {
			return;
		}
		// Lays out every descendant as well. The parent follows so that the composite's own size
		// can change.
		composite.layout(true, true);
		if (composite.getParent() != null) {
			composite.getParent().layout(true, true);
		}
	}

	public static void disableHandCursor(Control control) {
		if (!isDisposed(control)) {
			control.setCursor(control.getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
		}
	}

	// ---- theme -------------------------------------------------------------------------------

	/** Paints the control with the theme colours when the theme replaces the platform's. */
	public static void applyDefaults(Control control) {
		// With the platform theme nothing is set, and the platform colours stay.
		if (isDisposed(control) || !ThemeSettings.INSTANCE.isCustomTheme()) {
			return;
		}
		control.setBackground(Theme.getColor("primary-background"));
		control.setForeground(Theme.getColor("text"));
	}

	/** {@link #applyDefaults} for the control and everything inside it. */
	public static void applyTheme(Control control) {
		if (isDisposed(control)) {
			return;
		}
		applyDefaults(control);
		if (control instanceof Composite composite) {
			for (Control child : composite.getChildren()) {
				applyTheme(child);
			}
		}
	}

	public static void styleButtonBar(Composite buttonBar) {
		applyDefaults(buttonBar);
	}

	/** Secondary (greyed) text, as used for informational labels. */
	public static void applyInfoStyle(Control control) {
		if (!isDisposed(control)) {
			control.setForeground(Theme.getColor("secondary-text", control.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY)));
		}
	}

	public static void setHeaderFont(Control control) {
		if (!isDisposed(control)) {
			// The bold font belongs to JFace's font registry, so it is not disposed here.
			control.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DIALOG_FONT));
		}
	}

	// ---- small factories ---------------------------------------------------------------------

	public static Label createLabel(Composite parent) {
		// A wrapping label wraps only when its width is limited. fillRow gives it the row's width
		// under a GridLayout.
		Label label = new Label(parent, SWT.WRAP);
		fillRow(label);
		return label;
	}

	/** A wrapping label that fills its row, for messages. */
	public static Label createMessageLabel(Composite parent) {
		return createLabel(parent);
	}

	/** A wrapping {@link Link} when link is true, else a wrapping {@link Label}; either fills its row. */
	public static Control createTextControl(Composite parent, boolean link) {
		Control control = link ? new Link(parent, SWT.WRAP) : new Label(parent, SWT.WRAP);
		fillRow(control);
		return control;
	}

	public static Control createText(Composite parent, boolean link) {
		return createTextControl(parent, link);
	}

	public static Button createCheckbox(Composite parent) {
		return new Button(parent, SWT.CHECK);
	}

	public static Label createSpacerLabel(Composite parent, Object layoutData) {
		Label label = new Label(parent, SWT.NONE);
		label.setLayoutData(layoutData);
		return label;
	}

	public static Label addSpacer(Composite parent) {
		return new Label(parent, SWT.NONE);
	}

	/** A horizontal line across the parent's grid row. */
	public static Label addDivider(Composite parent) {
		Label line = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
		if (parent.getLayout() instanceof GridLayout layout) {
			// Spans all columns of the row. Math.max keeps the span at least 1 when numColumns is
			// 0. Example: 3 columns give a span of 3.
			line.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, Math.max(1, layout.numColumns), 1));
		}
		return line;
	}

	/** A separator item in a tool bar, else a horizontal line across the parent's grid row. */
	public static Widget addSeparator(Composite parent) {
		if (parent instanceof ToolBar toolBar) {
			return new ToolItem(toolBar, SWT.SEPARATOR);
		}
		return addDivider(parent);
	}

	/**
	 * A separator item of the given width that holds a small canvas (its control), with a vertical
	 * line down the middle when line is true.
	 */
	public static ToolItem addSeparator(ToolBar toolBar, int width, boolean line) {
		ToolItem item = new ToolItem(toolBar, SWT.SEPARATOR);
		// The canvas is a child of the tool bar and is shown as the item's control. The item's
		// width sizes it.
		Canvas canvas = new Canvas(toolBar, SWT.NONE);
		if (line) {
			canvas.addPaintListener(e -> {
				Rectangle area = canvas.getClientArea();
				e.gc.setForeground(Theme.getColor("smooth-border", canvas.getDisplay().getSystemColor(SWT.COLOR_GRAY)));
				// Example: a width of 10 puts the line at x 5. It stops 2 pixels short of the top
				// and of the last row, height - 1.
				int x = area.x + area.width / 2;
				e.gc.drawLine(x, area.y + 2, x, area.y + area.height - 3);
			});
		}
		item.setWidth(width);
		item.setControl(canvas);
		return item;
	}

	public static ToolItem createSeparator(ToolBar toolBar, int width, boolean line) {
		return addSeparator(toolBar, width, line);
	}

	/** An empty separator item of the given width. */
	public static ToolItem createSpacerItem(ToolBar toolBar, int width) {
		ToolItem item = new ToolItem(toolBar, SWT.SEPARATOR);
		item.setWidth(width);
		return item;
	}

	public static ToolItem createToolItem(ToolBar toolBar, int width) {
		return createSpacerItem(toolBar, width);
	}

	/** A tool item with the info icon whose tooltip is the text, wrapped at about width pixels. */
	public static ToolItem createInfoItem(ToolBar toolBar, String text, int width) {
		ToolItem item = new ToolItem(toolBar, SWT.PUSH);
		item.setImage(IconRegistry.getImage(IconKey.Info));
		item.setToolTipText(wrap(toolBar, text, width));
		return item;
	}

	/** A help icon whose tooltip is the text, wrapped at about width pixels. */
	public static Label addHelpIcon(Composite parent, String text, int width) {
		Label icon = new Label(parent, SWT.NONE);
		icon.setImage(IconRegistry.getImage(IconKey.Help));
		icon.setToolTipText(wrap(parent, text, width));
		return icon;
	}

	public static Label addHint(Composite parent, String text, int width) {
		return addHelpIcon(parent, text, width);
	}

	public static Label addHelpText(Composite parent, String text) {
		// A fixed wrap width of 400 pixels.
		return addHelpIcon(parent, text, 400);
	}

	/** Breaks the text into lines no wider than width pixels in the control's font. */
	private static String wrap(Control control, String text, int width) {
		if (text == null) {
			return null;
		}
		// A GC on the control measures in the control's font.
		GC gc = new GC(control);
		try {
			StringBuilder out = new StringBuilder();
			// The -1 limit keeps trailing empty paragraphs, so trailing line breaks survive.
			for (String paragraph : text.split("\n", -1)) {
				if (out.length() > 0) {
					out.append('\n');
				}
				StringBuilder line = new StringBuilder();
				for (String word : paragraph.split(" ")) {
					String candidate = line.length() == 0 ? word : line + " " + word;
					// A first word wider than the width stays on its own line, unbroken.
					if (line.length() > 0 && gc.textExtent(candidate).x > width) {
						out.append(line).append('\n');
						line.setLength(0);
						line.append(word);
					} else {
						line.setLength(0);
						line.append(candidate);
					}
				}
				out.append(line);
			}
			return out.toString();
		} finally {
			gc.dispose();
		}
	}

	/** Opens the link's target (a web or mailto address) when one of its links is chosen. */
	public static void addLinkHandler(Link link) {
		link.addListener(SWT.Selection, e -> {
			if (e.text != null && !e.text.isEmpty()) {
				// The event text is the link's href, or its shown text when it has none.
				// Program.launch hands it to the system.
				Program.launch(e.text);
			}
		});
	}

	public static void addLinkListener(Link link) {
		addLinkHandler(link);
	}

	public static void enableLinkHandling(Link link) {
		addLinkHandler(link);
	}

	/** A pop-up menu that the control shows on right click. */
	public static Menu createContextMenu(Control control) {
		Menu menu = new Menu(control);
		control.setMenu(menu);
		return menu;
	}

	/** A cascade item with the text and image at the end of the menu, and its submenu. */
	public static MenuEntry addEntry(Menu menu, String text, Image image) {
		// The item count as the index adds the entry at the end.
		return addEntry(menu, text, image, menu.getItemCount());
	}

	/** A cascade item with the text and image at the index of the menu, and its submenu. */
	public static MenuEntry addEntry(Menu menu, String text, Image image, int index) {
		MenuItem item = new MenuItem(menu, SWT.CASCADE, index);
		item.setText(text);
		item.setImage(image);
		// The submenu must also be set on the item for the cascade to open it.
		Menu submenu = new Menu(item);
		item.setMenu(submenu);
		return new MenuEntry(item, submenu);
	}

	public static void attachMenu(Control control, Menu menu) {
		control.setMenu(menu);
	}

	public static void showMenu(Menu menu) {
		if (!isDisposed(menu)) {
			menu.setVisible(true);
		}
	}

	public static CTabItem createTabItem(CTabFolder folder, int style) {
		return new CTabItem(folder, style);
	}

	/**
	 * A scrolled area in the parent whose content the factory builds inside it; the content keeps
	 * its preferred size and scrolls when the area is smaller.
	 */
	public static Composite createScrollableTab(Composite parent, Function<Composite, Composite> contentFactory) {
		ScrolledComposite scrolled = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL);
		// The factory must build its content with the scrolled composite as parent, since only a
		// child can be its content.
		Composite content = contentFactory.apply(scrolled);
		scrolled.setContent(content);
		// Expanding lets the content stretch to fill the area when the area is larger than the
		// minimum size.
		scrolled.setExpandHorizontal(true);
		scrolled.setExpandVertical(true);
		// The minimum size is computed once, from the content as built. Content added later does
		// not scroll until the minimum size is set again.
		scrolled.setMinSize(content.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		return scrolled;
	}

	/**
	 * A composite with a grid of the given columns that fills its row; each flag gives it the
	 * standard margin on that side (left, right, top, bottom).
	 */
	public static Composite createComposite(Composite parent, int columns, boolean left, boolean right, boolean top,
			boolean bottom) {
		// The standard margin is new GridLayout()'s marginWidth, 5 pixels. It is used on all four
		// sides.
		int margin = new GridLayout().marginWidth;
		return createGridComposite(parent, columns, left ? margin : 0, right ? margin : 0, top ? margin : 0,
				bottom ? margin : 0);
	}

	public static Composite createPane(Composite parent, int columns, boolean left, boolean right, boolean top,
			boolean bottom) {
		return createComposite(parent, columns, left, right, top, bottom);
	}

	/** A composite with a grid of the given columns and margins (left, right, top, bottom) that fills its row. */
	public static Composite createGridComposite(Composite parent, int columns, int left, int right, int top, int bottom) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(columns, false);
		// Zeroed because GridLayout adds marginWidth and marginHeight to the per-side margins.
		// Only the per-side values apply.
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.marginLeft = left;
		layout.marginRight = right;
		layout.marginTop = top;
		layout.marginBottom = bottom;
		composite.setLayout(layout);
		fillRow(composite);
		return composite;
	}

	/**
	 * The provider itself: the table rows are filled directly, and the viewer columns only need a
	 * label provider to exist.
	 */
	public static CellLabelProvider adaptLabelProvider(CellLabelProvider provider) {
		return provider;
	}

	/** The number in the text field, or null when it holds none. */
	public static Integer parseInteger(Text text) {
		if (isDisposed(text)) {
			return null;
		}
		try {
			// Example: " 42 " gives 42. Empty text, or a number outside the int range, gives null.
			return Integer.valueOf(text.getText().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Fills the control's client area with the colour, as its background. */
	public static void paintBackground(GC gc, Control control, Color color) {
		// A Scrollable's client area leaves out its trim, such as scroll bars and borders. Other
		// controls use their full size from the origin.
		Rectangle area = control instanceof Scrollable scrollable ? scrollable.getClientArea()
				: new Rectangle(0, 0, control.getSize().x, control.getSize().y);
		Color previous = gc.getBackground();
		gc.setBackground(color);
		gc.fillRectangle(area);
		// The previous background is restored, so later drawing with the same GC is unchanged.
		gc.setBackground(previous);
	}

	// ---- borders -----------------------------------------------------------------------------

	private static Color smoothBorder(Control control) {
		return Theme.getColor("smooth-border", control.getDisplay().getSystemColor(SWT.COLOR_GRAY));
	}

	/** Draws a one-pixel line along the chosen edges of the control's client area. */
	public static void drawBorder(GC gc, Control control, Color color, boolean top, boolean bottom, boolean left,
			boolean right) {
		Rectangle area = control instanceof Scrollable scrollable ? scrollable.getClientArea()
				: new Rectangle(0, 0, control.getSize().x, control.getSize().y);
		Color previous = gc.getForeground();
		gc.setForeground(color);
		// The last pixel is width - 1 from the start. Example: width 100 at x 0 gives x2 99.
		int x2 = area.x + area.width - 1;
		int y2 = area.y + area.height - 1;
		if (top) {
			gc.drawLine(area.x, area.y, x2, area.y);
		}
		if (bottom) {
			gc.drawLine(area.x, y2, x2, y2);
		}
		if (left) {
			gc.drawLine(area.x, area.y, area.x, y2);
		}
		if (right) {
			gc.drawLine(x2, area.y, x2, y2);
		}
		// The previous foreground is restored, so later drawing with the same GC is unchanged.
		gc.setForeground(previous);
	}

	/** All four edges. */
	public static void drawBorder(GC gc, Control control, Color color) {
		drawBorder(gc, control, color, true, true, true, true);
	}

	/** The chosen edges in the theme's border colour. */
	public static void drawBorder(GC gc, Control control, boolean top, boolean bottom, boolean left, boolean right) {
		drawBorder(gc, control, smoothBorder(control), top, bottom, left, right);
	}

	public static void drawBorders(GC gc, Control control, Color color, boolean top, boolean bottom, boolean left,
			boolean right) {
		drawBorder(gc, control, color, top, bottom, left, right);
	}

	public static void drawBorderSides(GC gc, Control control, Color color, boolean top, boolean bottom, boolean left,
			boolean right) {
		drawBorder(gc, control, color, top, bottom, left, right);
	}

	public static void paintBorder(GC gc, Control control, Color color, boolean top, boolean bottom, boolean left,
			boolean right) {
		drawBorder(gc, control, color, top, bottom, left, right);
	}

	public static void paintSmoothBorder(GC gc, Control control, Color color, boolean top, boolean bottom,
			boolean left, boolean right) {
		drawBorder(gc, control, color, top, bottom, left, right);
	}

	public static void paintBorders(GC gc, Control control, boolean top, boolean bottom, boolean left, boolean right) {
		drawBorder(gc, control, top, bottom, left, right);
	}
}
