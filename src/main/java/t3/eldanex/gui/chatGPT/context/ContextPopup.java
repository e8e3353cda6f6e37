/*
 * Shows a tool-style popup under the editor's shell for managing attached context items. It has a
 * header with the attached count and a clear-all button, a chip bar, a tree of MentionTreeRow
 * nodes stacked over a loading panel, and a filter field. show and openLoading create the shell
 * lazily, fill it from a ContextSnapshot and place it above the anchor, while update refreshes it
 * only while it is visible. Filter edits, toggles, clear-all and closing are reported to the host,
 * and the view is redrawn from whatever the host next passes in. Keys arrive through handleKey,
 * the filter listener and the tree listener, and display-wide filters hide the popup when focus or
 * clicks leave it.
 */
package t3.eldanex.gui.chatGPT.context;

import static t3.utils.swt.SwtUtils.isNullOrDisposed;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

import app.utils.PlatformUtils;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.gui.SpinnerKind;
import t3.utils.gui.LoadingSpinner;
import t3.utils.gui.ColorUtils;

/**
 * One instance holds at most one shell at a time: the shell is hidden rather than disposed on
 * close, and is only thrown away and rebuilt when disposeIfOrphaned finds that the parent shell
 * has changed.
 */
public class ContextPopup {

	/**
	 * Fixed popup height used by position(); it is also handed to TabChipBar.
	 */
	private static final int POPUP_HEIGHT = 360;
	/**
	 * Lower bound on popup width; the popup otherwise takes the editor's width.
	 */
	private static final int MIN_WIDTH = 380;
	/**
	 * Starting column width only; fitColumn later widens the column to the tree's client width.
	 */
	private static final int COLUMN_WIDTH = 600;
	/**
	 * Minimum row height applied in measureItem; taller native rows are kept.
	 */
	private static final int ROW_HEIGHT = 22;

	private final ContextHost host;

	private Shell shell;
	private Label titleLabel;
	private Label countLabel;
	private Composite chipPanel;
	private ToolItem clearAllItem;
	private Text filterText;
	private Composite stackPanel;
	private StackLayout stackLayout;
	private Composite loadingPanel;
	private LoadingSpinner spinner;
	private Composite treePanel;
	private Tree tree;
	private TreeViewer treeViewer;
	private TreeRowColorizer treeDecorator;
	private TabChipBar chipBar;
	TreeRowControls treeController;
	/**
	 * Keyed by identity, so two equal but distinct ContextItem objects get separate entries; it is
	 * cleared and rebuilt on every setContexts.
	 */
	private final Map<ContextItem, TreeItem> itemsByContext = new IdentityHashMap<>();
	/**
	 * Taken from each snapshot; only selectionLabel reads it.
	 */
	private int totalCount;
	/**
	 * Last count applied, so refresh() can re-render the header without a new snapshot.
	 */
	private int attachedCount;
	/**
	 * Set while the popup writes the filter text itself, so the modify listener does not send that
	 * text back to the host as a user edit.
	 */
	private boolean filterUpdating;
	/**
	 * Copied from the snapshot before setContexts, because expandMatching reads it while building
	 * the tree.
	 */
	private boolean expandAll;

	public ContextPopup(ContextHost host) {
		this.host = host;
	}

	public boolean isShowing() {
		return isNullOrDisposed(shell) == false && shell.isVisible();
	}

	/**
	 * Does nothing unless the editor and its shell are alive. Orphan disposal comes before
	 * creation so that a parent change yields a fresh shell under the current editor shell.
	 */
	public void show(ContextSnapshot snapshot) {
		if (isNullOrDisposed(host.getEditor()) || isNullOrDisposed(host.getEditor().getShell())) {
			return;
		}
		disposeIfOrphaned();
		if (isNullOrDisposed(shell)) {
			createShell();
		}
		totalCount = snapshot.totalCount();
		// Goes through setFilterText, so syncing the host's query does not raise onFilterChanged;
		// a null query shows an empty field.
		setFilterText(snapshot.query() == null ? "" : snapshot.query());
		updateCount(snapshot.attachedCount());
		updateChips(snapshot.attachedItems());
		expandAll = snapshot.expandAll();
		setContexts(snapshot.nodes());
		position();
		shell.setVisible(true);
		shell.forceActive();
		// Focus is deferred to a later event-loop turn, after the shell has been made visible and
		// activated.
		Display.getDefault().asyncExec(this::focusTree);
	}

	/**
	 * Unlike show, leaves the filter text, position and focus alone, and does nothing while the
	 * popup is hidden or not yet created.
	 */
	public void update(ContextSnapshot snapshot) {
		if (isNullOrDisposed(shell) || shell.isVisible() == false) {
			return;
		}
		totalCount = snapshot.totalCount();
		updateCount(snapshot.attachedCount());
		updateChips(snapshot.attachedItems());
		expandAll = snapshot.expandAll();
		setContexts(snapshot.nodes());
	}

	private void updateCount(int count) {
		attachedCount = count;
		if (!isNullOrDisposed(countLabel)) {
			countLabel.setText("Context attached: " + count);
		}
		if (!isNullOrDisposed(clearAllItem)) {
			// Clear-all is enabled only when at least one item is attached.
			clearAllItem.setEnabled(count > 0);
		}
	}

	/**
	 * chipBar is null until the first createShell, so chip updates before then are dropped.
	 */
	private void updateChips(List<ContextItem> cts) {
		if (chipBar == null) {
			return;
		}
		chipBar.setTabs(cts);
	}

	/**
	 * titleLabel serves as the check that the header widgets exist before the stored count is
	 * re-applied.
	 */
	public void refresh() {
		if (isNullOrDisposed(shell) || shell.isVisible() == false) {
			return;
		}
		if (isNullOrDisposed(titleLabel)) {
			return;
		}
		updateCount(attachedCount);
	}

	/**
	 * Returns early when the text is unchanged, so the caret is not moved and no modify event
	 * fires.
	 */
	private void setFilterText(String text) {
		if (isNullOrDisposed(filterText)) {
			return;
		}
		if (text.equals(filterText.getText())) {
			return;
		}
		filterUpdating = true;
		try {
			filterText.setText(text);
			// Places the caret after the last character.
			filterText.setSelection(text.length());
		} finally {
			filterUpdating = false;
		}
	}

	private void focusTree() {
		if (isNullOrDisposed(shell) || isNullOrDisposed(tree)) {
			return;
		}
		shell.forceActive();
		tree.forceFocus();
	}

	/**
	 * A null list counts as zero attached items.
	 */
	public void setAttachedItems(List<ContextItem> ctx) {
		if (isNullOrDisposed(titleLabel)) {
			return;
		}
		updateCount(ctx == null ? 0 : ctx.size());
		updateChips(ctx);
	}

	/**
	 * Unlike hide(), runs onClose and gives focus back to the editor even when the popup is
	 * already hidden.
	 */
	public void close() {
		clearFilter();
		if (!isNullOrDisposed(shell)) {
			shell.setVisible(false);
		}
		if (host.getOnClose() != null) {
			host.getOnClose().run();
		}
		if (!isNullOrDisposed(host.getEditor())) {
			host.getEditor().setFocus();
		}
	}

	/**
	 * Clears the field under the filterUpdating guard, so the host is not told that the query
	 * became empty.
	 */
	private void clearFilter() {
		if (isNullOrDisposed(filterText) || filterText.getText().isEmpty()) {
			return;
		}
		filterUpdating = true;
		try {
			filterText.setText("");
		} finally {
			filterUpdating = false;
		}
	}

	public void dispose() {
		if (!isNullOrDisposed(shell)) {
			shell.dispose();
		}
	}

	/**
	 * Checks run in a fixed order: Esc, Ctrl/Cmd+Enter and plain Enter first, then the clear-all
	 * shortcut, arrows, space, and finally typing. A handled key has doit cleared and returns
	 * true.
	 */
	public boolean handleKey(KeyEvent e, Runnable openKToggle) {
		if (isShowing() == false) {
			return false;
		}
		if (handleShortcut(e, openKToggle)) {
			return true;
		}
		if (isOpenShortcut(e)) {
			runPrimaryAction();
			e.doit = false;
			return true;
		}
		if (handleArrowKeys(e)) {
			return true;
		}
		if (isSpaceKey(e)) {
			toggleSelected();
			e.doit = false;
			return true;
		}
		if (handleTypingKey(e)) {
			e.doit = false;
			return true;
		}
		return false;
	}

	private boolean handleShortcut(KeyEvent e, Runnable openKToggle) {
		if (e.keyCode == SWT.ESC) {
			close();
			e.doit = false;
			return true;
		}
		// Closes first, then runs the caller's toggle action.
		if (isCtrlEnter(e)) {
			close();
			openKToggle.run();
			e.doit = false;
			return true;
		}
		// Plain Enter toggles the selected row and then closes the popup.
		if (isEnterKey(e)) {
			toggleSelected();
			close();
			e.doit = false;
			return true;
		}
		return false;
	}

	private boolean handleArrowKeys(KeyEvent e) {
		if (e.keyCode == SWT.ARROW_DOWN) {
			moveSelection(1);
			e.doit = false;
			return true;
		}
		if (e.keyCode == SWT.ARROW_UP) {
			moveSelection(-1);
			e.doit = false;
			return true;
		}
		return false;
	}

	/**
	 * Enter keys are excluded even when their character is a space.
	 */
	private static boolean isSpaceKey(KeyEvent e) {
		return e.character == ' ' && e.keyCode != SWT.CR
				&& e.keyCode != SWT.LF;
	}

	/**
	 * Only a bare Enter matches; holding Ctrl, Alt, Shift or Command makes this return false.
	 */
	private static boolean isEnterKey(KeyEvent e) {
		if (e.keyCode != SWT.CR && e.keyCode != SWT.LF) {
			return false;
		}
		return (e.stateMask
				& (SWT.CTRL | SWT.ALT | SWT.SHIFT | SWT.COMMAND)) == 0;
	}

	/**
	 * Order matters here. The header creates chipPanel, which TabChipBar needs; createTreeArea
	 * creates treePanel, the tree's parent; and the filter bar is added last, so it sits below the
	 * tree in the one-column grid.
	 */
	private void createShell() {
		shell = new Shell(host.getEditor().getShell(), SWT.BORDER | SWT.TOOL);
		// Vetoes the native close, so the window is hidden through close() and the shell is kept
		// for reuse.
		shell.addListener(SWT.Close, e -> {
			e.doit = false;
			close();
		});
		shell.setLayout(GridLayoutBuilder.create().columns(1).margins(6, 6, 6, 6).build());
		createHeader(shell);
		chipBar = new TabChipBar(chipPanel, shell, POPUP_HEIGHT);
		createTreeArea(shell);
		tree = new Tree(treePanel, SWT.DOUBLE_BUFFERED | SWT.BORDER | SWT.V_SCROLL
				| SWT.H_SCROLL | SWT.SINGLE);
		tree.setHeaderVisible(false);
		tree.setLinesVisible(false);
		treeViewer = new TreeViewer(tree);
		treeDecorator = new TreeRowColorizer(tree);
		// Row controls read attached state through the host predicate and call back into this
		// popup for keys, activation, selection and repaint.
		treeController = new TreeRowControls(tree,
				cts -> host.getAttachedPredicate().test(cts),
				new TreeCallbacks(this::onTreeKey, this::activateItem,
						this::selectItem, this::refreshTree));
		treeViewer.setContentProvider(new ConversationTreeContentProvider());
		TreeViewerColumn column = new TreeViewerColumn(treeViewer, SWT.LEFT);
		TreeColumn treeColumn = column.getColumn();
		treeColumn.setWidth(COLUMN_WIDTH);
		column.setLabelProvider(new EmptyLabelProvider());
		tree.addControlListener(new ColumnResizeListener(this, treeColumn));
		// Custom measure and erase handlers enforce the row height and paint the full-width
		// background.
		tree.addListener(SWT.MeasureItem, this::measureItem);
		tree.addListener(SWT.EraseItem, this::paintItem);
		tree.addListener(SWT.Selection, e -> refreshTree());
		treeViewer.addTreeListener(new TreeRefreshListener(this));
		// Row controls are disposed together with the shell.
		shell.addDisposeListener(e -> treeController.disposeAll());
		tree.addKeyListener(new KeyEventForwarder(this));
		createFilterBar(shell);
		// Registered once per shell; the dispose listener inside removes them again.
		registerDismissListeners();
		shell.pack();
	}

	/**
	 * Both panels share one StackLayout and only topControl is shown; the tree panel starts on top
	 * with a 260-pixel height hint.
	 */
	private void createTreeArea(Shell parent) {
		stackPanel = new Composite(parent, SWT.NONE);
		stackLayout = new StackLayout();
		stackPanel.setLayout(stackLayout);
		stackPanel.setLayoutData(GridDataBuilder.create().grab(true, true)
				.hint(SWT.DEFAULT, 260).build());
		loadingPanel = createLoadingPanel(stackPanel);
		treePanel = createFillPanel(stackPanel);
		stackLayout.topControl = treePanel;
	}

	private Composite createLoadingPanel(Composite parent) {
		Composite panel = new Composite(parent, SWT.NONE);
		panel.setLayout(new GridLayout(1, false));
		spinner = LoadingSpinner.create(panel, SWT.NONE, SpinnerKind.Spinner24x24);
		GridData spinnerData = new GridData(SWT.CENTER, SWT.END, true,
				true);
		spinnerData.widthHint = 24;
		spinnerData.heightHint = 24;
		spinner.setLayoutData(spinnerData);
		Label loadingLabel = new Label(panel, SWT.NONE);
		loadingLabel.setText("Loading tabs and connections…");
		loadingLabel.setLayoutData(new GridData(SWT.CENTER, SWT.BEGINNING, true,
				true));
		return panel;
	}

	private static Composite createFillPanel(Composite parent) {
		Composite panel = new Composite(parent, SWT.NONE);
		panel.setLayout(new FillLayout());
		return panel;
	}

	/**
	 * Does nothing when the requested panel is already on top, so the spinner is not restarted or
	 * stopped twice.
	 */
	public void showLoadingState(boolean loading) {
		if (isNullOrDisposed(stackPanel) || stackLayout == null) {
			return;
		}
		Composite next = loading ? loadingPanel : treePanel;
		if (stackLayout.topControl == next) {
			return;
		}
		stackLayout.topControl = next;
		stackPanel.layout();
		if (!isNullOrDisposed(spinner)) {
			if (loading) {
				spinner.start();
			} else {
				spinner.stop();
			}
		}
	}

	/**
	 * Like show, but it has no snapshot and puts the spinner on top; a later show or update
	 * switches back to the tree through setContexts.
	 */
	public void openLoading() {
		if (isNullOrDisposed(host.getEditor()) || isNullOrDisposed(host.getEditor().getShell())) {
			return;
		}
		disposeIfOrphaned();
		if (isNullOrDisposed(shell)) {
			createShell();
		}
		showLoadingState(true);
		position();
		shell.setVisible(true);
		shell.forceActive();
		Display.getDefault().asyncExec(this::focusTree);
	}

	private void createFilterBar(Shell parent) {
		Composite bar = new Composite(parent, SWT.NONE);
		bar.setLayout(GridLayoutBuilder.create().columns(1).spacing(0, 0)
				.build());
		bar.setLayoutData(
				GridDataBuilder.create().grab(true, false).build());
		filterText = new Text(bar, SWT.BORDER | SWT.SEARCH | SWT.ICON_SEARCH | SWT.SINGLE);
		filterText.setLayoutData(GridDataBuilder.create().grab(true, false)
				.build());
		filterText.setMessage("Filter open tabs and tree collections");
		// Only edits made by the user reach the host; programmatic changes are masked by
		// filterUpdating.
		filterText.addModifyListener(e -> {
			if (filterUpdating == false && host.getOnFilterChanged() != null) {
				host.getOnFilterChanged().accept(filterText.getText());
			}
		});
		filterText.addKeyListener(new FilterKeyListener(this));
	}

	/**
	 * Header grid: title and toolbar on the first row, the count label spanning both columns on
	 * the second, and the chip panel spanning both on the third.
	 */
	private void createHeader(Shell parent) {
		Composite header = new Composite(parent, SWT.NONE);
		header.setLayout(GridLayoutBuilder.create().columns(2).spacing(8, 4)
				.build());
		header.setLayoutData(GridDataBuilder.create().grab(true, false)
				.build());
		titleLabel = new Label(header, SWT.NONE);
		titleLabel.setText("Manage context");
		FontData[] data = titleLabel.getFont().getFontData();
		// Derived from the label's first FontData, one point larger and bold. The font is created
		// here, so it is disposed together with the label.
		Font titleFont = new Font(resolveDisplay(), data[0].getName(),
				data[0].getHeight() + 1, SWT.BOLD);
		titleLabel.setFont(titleFont);
		titleLabel.addDisposeListener(e -> {
			if (!titleFont.isDisposed()) {
				titleFont.dispose();
			}
		});
		titleLabel.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER)
				.grab(true, false).build());
		ToolBar actions = new ToolBar(header, SWT.FLAT);
		actions.setLayoutData(GridDataBuilder.create().align(SWT.END, SWT.CENTER)
				.build());
		clearAllItem = new ToolItem(actions, SWT.PUSH);
		clearAllItem.setText("Clear all  (" + shortcutLabel() + ")");
		clearAllItem.setToolTipText(
				"Remove every attached context item (" + shortcutLabel() + ")");
		clearAllItem.addSelectionListener(new PopupSelectListener(this));
		clearAllItem.setEnabled(false);
		countLabel = new Label(header, SWT.NONE);
		countLabel.setText("Context attached: 0");
		countLabel.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER)
				.grab(true, false).span(2, 1).build());
		chipPanel = new Composite(header, SWT.NONE);
		RowLayout chips = new RowLayout(SWT.HORIZONTAL);
		chips.wrap = true;
		chips.marginLeft = 0;
		chips.marginRight = 0;
		chips.marginTop = 0;
		chips.marginBottom = 4;
		chips.spacing = 6;
		chipPanel.setLayout(chips);
		chipPanel.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER)
				.grab(true, false).span(2, 1).build());
	}

	/**
	 * Falls back to the default display when the shell is absent or disposed.
	 */
	private Display resolveDisplay() {
		return shell == null || shell.isDisposed() ? Display.getDefault()
				: shell.getDisplay();
	}

	/**
	 * Returns a Mac-specific label when PlatformUtils.isMac(), otherwise Ctrl+Shift+K.
	 */
	private static String shortcutLabel() {
		return PlatformUtils.isMac() ? "\u2318\u21e7K"
				: "Ctrl+Shift+K";
	}

	/**
	 * Delegates clearing to the host; the count and chips change only when the host pushes new
	 * data.
	 */
	final void runPrimaryAction() {
		if (host.getOnClearAll() != null) {
			host.getOnClearAll().run();
		}
	}

	/**
	 * Needs Shift plus the platform's primary modifier (Command on Mac, Control elsewhere). Other
	 * modifiers are not excluded, so Ctrl+Alt+Shift+K also matches on non-Mac platforms.
	 */
	private static boolean isOpenShortcut(KeyEvent e) {
		int primary = PlatformUtils.isMac() ? SWT.COMMAND
				: SWT.CONTROL;
		int mask = SWT.SHIFT | primary;
		if ((e.stateMask & mask) != mask) {
			return false;
		}
		return e.keyCode == 'k' || e.keyCode == 'K';
	}

	// Hides the popup when the parent shell deactivates or iconifies, or when focus or clicks go elsewhere.
	private void registerDismissListeners() {
		// Without a live parent shell, no dismiss listener is installed.
		Shell parent = host.getEditor().getShell();
		if (isNullOrDisposed(parent)) {
			return;
		}
		// Parent deactivation or iconify schedules a focus check instead of hiding at once.
		Listener hide = e -> scheduleFocusCheck();
		parent.addListener(SWT.Deactivate, hide);
		parent.addListener(SWT.Iconify, hide);
		// Popup deactivation is deferred twice (asyncExec, then scheduleFocusCheck's own
		// asyncExec), so the active shell is read after activation has moved on.
		Listener deactivate = e -> Display.getDefault().asyncExec(
				this::scheduleFocusCheck);
		shell.addListener(SWT.Deactivate, deactivate);
		Display display = shell.getDisplay();
		Listener focusFilter = this::onFocusChanged;
		// Display filters see events from every widget in the display, which is why the dispose
		// listener below removes all three.
		display.addFilter(SWT.FocusIn, focusFilter);
		Listener mouseFilter = this::onMouseOutside;
		display.addFilter(SWT.MouseDown, mouseFilter);
		Listener escapeFilter = this::onEscapeFilter;
		display.addFilter(SWT.KeyDown, escapeFilter);
		shell.addDisposeListener(e -> {
			if (!isNullOrDisposed(parent)) {
				parent.removeListener(SWT.Deactivate, hide);
				parent.removeListener(SWT.Iconify, hide);
			}
			if (display != null && !display.isDisposed()) {
				display.removeFilter(SWT.FocusIn, focusFilter);
				display.removeFilter(SWT.MouseDown, mouseFilter);
				display.removeFilter(SWT.KeyDown, escapeFilter);
			}
		});
	}

	/**
	 * Works from the shell that owns the newly focused control, checked against the popup and
	 * editor shells through ShellHierarchy.
	 */
	private void onFocusChanged(Event event) {
		if (isNullOrDisposed(shell) || shell.isVisible() == false) {
			return;
		}
		if (event.widget instanceof Control == false) {
			return;
		}
		Control control = (Control) event.widget;
		if (isNullOrDisposed(control)) {
			return;
		}
		Shell clicked = control.getShell();
		Shell parent = isNullOrDisposed(host.getEditor()) ? null : host.getEditor().getShell();
		if (ShellHierarchy.isInAnyHierarchy(clicked, shell, parent)) {
			hide();
		}
	}

	/**
	 * Esc closes only when the focused control belongs to the popup shell; the event is then
	 * cancelled so it goes no further.
	 */
	private void onEscapeFilter(Event event) {
		if (event.keyCode != SWT.ESC) {
			return;
		}
		if (isNullOrDisposed(shell) || shell.isVisible() == false) {
			return;
		}
		Control focus = shell.getDisplay().getFocusControl();
		if (focus != null && focus.getShell() == shell) {
			close();
			event.doit = false;
		}
	}

	/**
	 * Any mouse-down on a control in another shell hides the popup, including clicks in the
	 * editor's own shell.
	 */
	private void onMouseOutside(Event event) {
		if (isNullOrDisposed(shell) || shell.isVisible() == false) {
			return;
		}
		if (event.widget instanceof Control == false) {
			return;
		}
		Control control = (Control) event.widget;
		if (isNullOrDisposed(control)) {
			return;
		}
		if (control.getShell() == shell) {
			return;
		}
		hide();
	}

	private void scheduleFocusCheck() {
		if (isNullOrDisposed(shell) || shell.isVisible() == false) {
			return;
		}
		Display.getDefault().asyncExec(this::checkFocus);
	}

	/**
	 * Runs a turn after the triggering event and hides unless the popup or the editor shell is now
	 * active.
	 */
	private void checkFocus() {
		if (isNullOrDisposed(shell) || shell.isVisible() == false) {
			return;
		}
		if (isFocusInside()) {
			return;
		}
		hide();
	}

	private boolean isFocusInside() {
		Shell active = shell.getDisplay().getActiveShell();
		if (active == shell) {
			return true;
		}
		Shell parent = isNullOrDisposed(host.getEditor()) ? null : host.getEditor().getShell();
		return parent != null && active == parent;
	}

	/**
	 * Unlike close(), returns early when already hidden and does not move focus to the editor.
	 */
	private void hide() {
		if (isNullOrDisposed(shell) || shell.isVisible() == false) {
			return;
		}
		clearFilter();
		shell.setVisible(false);
		if (host.getOnClose() != null) {
			host.getOnClose().run();
		}
	}

	/**
	 * After disposal the field is nulled, so the caller's next isNullOrDisposed check leads to
	 * createShell under the current parent.
	 */
	private void disposeIfOrphaned() {
		if (isNullOrDisposed(shell) || isNullOrDisposed(host.getEditor())) {
			return;
		}
		Shell parent = host.getEditor().getShell();
		Composite current = shell.getParent();
		Shell currentShell = current instanceof Shell ? (Shell) current
				: null;
		if (ShellChangeDecider.shouldSwitch(currentShell, parent) == false) {
			return;
		}
		shell.dispose();
		shell = null;
	}

	/**
	 * Backspace on an empty filter closes the popup. Arrow keys and Enter act on the tree
	 * selection while focus stays in the field, so Enter toggles the row that populate selected
	 * first.
	 */
	final void onFilterKey(KeyEvent e) {
		if (e.keyCode == SWT.ESC) {
			close();
			e.doit = false;
			return;
		}
		if (e.keyCode == SWT.BS && filterText.getText().isEmpty()) {
			close();
			e.doit = false;
			return;
		}
		if (isOpenShortcut(e)) {
			runPrimaryAction();
			e.doit = false;
			return;
		}
		if (e.keyCode == SWT.ARROW_DOWN) {
			moveSelection(1);
			e.doit = false;
			return;
		}
		if (e.keyCode == SWT.ARROW_UP) {
			moveSelection(-1);
			e.doit = false;
			return;
		}
		if (isEnterKey(e)) {
			toggleSelected();
			close();
			e.doit = false;
		}
	}

	/**
	 * Keys the tree does not handle as commands are passed to the filter as typing.
	 */
	final void onTreeKey(KeyEvent e) {
		if (handleTreeKeys(e)) {
			return;
		}
		if (e.character == ' ') {
			toggleSelected();
			e.doit = false;
			return;
		}
		if (handleTypingKey(e)) {
			e.doit = false;
		}
	}

	private boolean handleTreeKeys(KeyEvent e) {
		if (e.keyCode == SWT.ESC) {
			close();
			e.doit = false;
			return true;
		}
		if (isOpenShortcut(e)) {
			runPrimaryAction();
			e.doit = false;
			return true;
		}
		if (handleNavigationKeys(e)) {
			return true;
		}
		if (isEnterKey(e)) {
			toggleSelected();
			close();
			e.doit = false;
			return true;
		}
		return false;
	}

	private boolean handleNavigationKeys(KeyEvent e) {
		if (e.keyCode == SWT.ARROW_DOWN) {
			moveSelection(1);
			e.doit = false;
			return true;
		}
		if (e.keyCode == SWT.ARROW_UP) {
			moveSelection(-1);
			e.doit = false;
			return true;
		}
		if (e.keyCode == SWT.ARROW_LEFT) {
			collapseOrSelectParent();
			e.doit = false;
			return true;
		}
		if (e.keyCode == SWT.ARROW_RIGHT) {
			expandOrSelectChild();
			e.doit = false;
			return true;
		}
		return false;
	}

	// Redirects plain typing, backspace and delete into the filter field.
	private boolean handleTypingKey(KeyEvent e) {
		// Combinations with Ctrl, Alt or Command are left alone; Shift is allowed so capital
		// letters are still typed.
		if (isNullOrDisposed(filterText)) {
			return false;
		}
		if ((e.stateMask
				& (SWT.CTRL | SWT.ALT | SWT.COMMAND)) != 0) {
			return false;
		}
		// Backspace with nothing left to delete closes the popup, as it does in the filter field.
		if (e.keyCode == SWT.BS) {
			if (filterText.getText().isEmpty()) {
				close();
				return true;
			}
			filterText.setFocus();
			TextSelectionHelper.backspace(filterText);
			return true;
		}
		if (e.keyCode == SWT.DEL) {
			filterText.setFocus();
			TextSelectionHelper.deleteForward(filterText);
			return true;
		}
		// Printable characters only: for example, typing 'a' in the tree moves focus to the filter
		// and replaces its selection with "a". The DEL character is excluded.
		if (e.character >= ' ' && e.character != SWT.DEL) {
			filterText.setFocus();
			TextSelectionHelper.replaceSelection(filterText, String.valueOf(e.character));
			return true;
		}
		return false;
	}

	/**
	 * Mirrors native tree keys: an expanded item with children collapses; otherwise its parent is
	 * selected. A top-level item stays put.
	 */
	private void collapseOrSelectParent() {
		TreeItem[] selected = tree.getSelection();
		if (selected.length == 0) {
			return;
		}
		TreeItem item = selected[0];
		if (item.getExpanded() && item.getItemCount() > 0) {
			setItemExpanded(item, false);
			return;
		}
		TreeItem parent = item.getParentItem();
		if (parent != null) {
			selectItem(parent);
		}
	}

	/**
	 * A collapsed item with children expands; one already expanded selects its first child; a leaf
	 * does nothing.
	 */
	private void expandOrSelectChild() {
		TreeItem[] selected = tree.getSelection();
		if (selected.length == 0) {
			return;
		}
		TreeItem item = selected[0];
		if (item.getItemCount() == 0) {
			return;
		}
		if (!item.getExpanded()) {
			setItemExpanded(item, true);
			return;
		}
		if (item.getItems().length > 0) {
			selectItem(item.getItems()[0]);
		}
	}

	private void setItemExpanded(TreeItem item, boolean expanded) {
		Object data;
		// Items backed by a MentionTreeRow expand through the viewer, keeping its expanded state
		// in step; other items are expanded directly.
		if (treeViewer != null && (data = item.getData()) instanceof MentionTreeRow) {
			MentionTreeRow node = (MentionTreeRow) data;
			treeViewer.setExpandedState(node, expanded);
		} else {
			item.setExpanded(expanded);
		}
		// Row controls are refreshed on a later turn, after the tree has laid out its new rows.
		Display.getDefault()
				.asyncExec(treeController::refresh);
	}

	/**
	 * Detaching is always allowed; attaching happens only while the host's limit is not reached,
	 * so toggling an unattached row at the limit does nothing.
	 */
	private void activateItem(MentionTreeRow node) {
		if (node == null || node.hasItem() == false) {
			return;
		}
		ContextItem data = node.item();
		if (host.getAttachedPredicate().test(data)
				|| host.getLimitReached().getAsBoolean() == false) {
			host.getToggleHandler().accept(data);
		}
	}

	private void measureItem(Event event) {
		event.height = Math.max(event.height, ROW_HEIGHT);
	}

	// Paints the full-width row background itself and suppresses the native selection and hot highlight.
	private void paintItem(Event event) {
		// The fill starts at x=0 across the client width, so indented rows still get a full-width
		// background; clearing SELECTED and HOT stops native highlighting.
		GC gc = event.gc;
		boolean selected = (event.detail & SWT.SELECTED) != 0;
		Color original = gc.getBackground();
		gc.setBackground(selected ? ColorUtils.getSelectionBackground()
				: tree.getBackground());
		gc.fillRectangle(0, event.y, tree.getClientArea().width, event.height);
		gc.setBackground(original);
		event.detail &= ~SWT.SELECTED;
		event.detail &= ~SWT.HOT;
	}

	private void refreshTree() {
		if (treeDecorator == null) {
			return;
		}
		treeDecorator.refresh();
	}

	/**
	 * Row controls are laid out now and again on a later turn, once scrolling from showSelection
	 * has settled.
	 */
	private void selectItem(TreeItem next) {
		if (isNullOrDisposed(tree) || isNullOrDisposed(next)) {
			return;
		}
		tree.setSelection(next);
		tree.showSelection();
		refreshTree();
		treeController.layout();
		Display.getDefault().asyncExec(treeController::layout);
		tree.setFocus();
	}

	/**
	 * Returns null for rows without a ContextItem, such as group headers and the empty
	 * placeholder.
	 */
	private static MentionTreeRow contextOf(TreeItem item) {
		if (item == null) {
			return null;
		}
		Object data = item.getData();
		if (data instanceof MentionTreeRow == false) {
			return null;
		}
		MentionTreeRow node = (MentionTreeRow) data;
		return node.hasItem() ? node : null;
	}

	void fitColumn(TreeColumn column) {
		if (isNullOrDisposed(tree) || isNullOrDisposed(column)) {
			return;
		}
		// Widths of 50 or less are ignored, for example while the client area is still zero before
		// the first layout.
		int width = tree.getClientArea().width;
		if (width > 50) {
			column.setWidth(width);
		}
	}

	private void setContexts(List<MentionTreeRow> nodes) {
		if (isNullOrDisposed(tree) || treeViewer == null) {
			return;
		}
		// Filter focus is captured before the rebuild, because disposing items can move focus.
		itemsByContext.clear();
		boolean focus = hasFilterFocus();
		// When coming from the loading panel, the tree is shown and laid out first, and filling
		// waits for later turns so it runs against the real layout; otherwise it fills
		// synchronously.
		if (isLoading()) {
			showLoadingState(false);
			if (!isNullOrDisposed(stackPanel)) {
				stackPanel.layout(true, true);
			}
			if (!isNullOrDisposed(treePanel)) {
				treePanel.layout(true, true);
			}
			tree.layout(true, true);
			Display.getDefault().asyncExec(
					() -> populateAsync(nodes, focus));
			return;
		}
		populate(nodes, focus);
	}

	private boolean isLoading() {
		return stackLayout != null && stackLayout.topControl == loadingPanel;
	}

	private void populate(List<MentionTreeRow> nodes, boolean focus) {
		// Redraw is off during the rebuild, and the finally block turns it back on even if filling
		// throws.
		tree.setRedraw(false);
		try {
			// Row controls are disposed before their tree items.
			treeController.disposeAll();
			clearItems();
			if (nodes == null || nodes.isEmpty()) {
				treeViewer.setInput(List.of());
				// A placeholder row with no MentionTreeRow data. contextOf returns null for it, so it is
				// never indexed, toggled or selected as first.
				new TreeItem(tree, SWT.NONE).setText(0,
						"No matching tabs or collections");
			} else {
				treeViewer.setInput(nodes);
				// Expansion must happen before indexing, because indexItems only walks items that
				// already exist.
				expandMatching(tree.getItems());
				treeController.updateCheckboxes();
				TreeItem first = indexItems(tree.getItems(), null);
				if (first != null) {
					tree.setSelection(first);
				}
			}
		} finally {
			tree.setRedraw(true);
		}
		refreshTree();
		focusAfterUpdate(focus);
	}

	/**
	 * Same rebuild as populate, but split across turns: items are created and painted
	 * (tree.update) here, and checkboxes, indexing and selection follow in finishPopulate.
	 */
	private void populateAsync(List<MentionTreeRow> nodes, boolean focus) {
		if (isNullOrDisposed(tree) || treeViewer == null) {
			return;
		}
		tree.setRedraw(false);
		try {
			treeController.disposeAll();
			clearItems();
			if (nodes == null || nodes.isEmpty()) {
				treeViewer.setInput(List.of());
				new TreeItem(tree, SWT.NONE).setText(0,
						"No matching tabs or collections");
			} else {
				treeViewer.setInput(nodes);
				expandMatching(tree.getItems());
			}
		} finally {
			tree.setRedraw(true);
		}
		tree.update();
		Display.getDefault().asyncExec(
				() -> finishPopulate(focus));
	}

	private void finishPopulate(boolean focus) {
		if (isNullOrDisposed(tree) || treeViewer == null) {
			return;
		}
		tree.setRedraw(false);
		try {
			treeController.updateCheckboxes();
			TreeItem first = indexItems(tree.getItems(), null);
			if (first != null) {
				tree.setSelection(first);
			}
		} finally {
			tree.setRedraw(true);
		}
		refreshTree();
		focusAfterUpdate(focus);
	}

	private void clearItems() {
		// Disposing each root also disposes its descendants.
		TreeItem[] roots = tree.getItems();
		for (TreeItem item : roots) {
			item.dispose();
		}
	}

	private boolean hasFilterFocus() {
		if (isNullOrDisposed(filterText)) {
			return false;
		}
		return filterText.getDisplay().getFocusControl() == filterText;
	}

	/**
	 * Returns focus to the filter when it had focus before the rebuild, and otherwise to the tree.
	 */
	private void focusAfterUpdate(boolean focus) {
		if (isNullOrDisposed(shell) || shell.isVisible() == false) {
			return;
		}
		if (focus && !isNullOrDisposed(filterText)) {
			filterText.setFocus();
			return;
		}
		if (!isNullOrDisposed(tree)) {
			tree.forceFocus();
		}
	}

	/**
	 * Expands one level at a time and recurses into the children that expansion creates; branches
	 * that are not expanded are never visited.
	 */
	private void expandMatching(TreeItem[] items) {
		for (TreeItem item : items) {
			Object data = item.getData();
			if (data instanceof MentionTreeRow == false) {
				continue;
			}
			MentionTreeRow child = (MentionTreeRow) data;
			if (expandAll || shouldExpand(child)) {
				treeViewer.expandToLevel(child, 1);
				expandMatching(item.getItems());
			}
		}
	}

	// Maps each context item to its tree item and returns the first selectable one.
	private TreeItem indexItems(TreeItem[] items, TreeItem first) {
		// Depth-first in pre-order; once a first selectable item is found, later calls keep
		// returning it.
		TreeItem next = first;
		for (TreeItem item : items) {
			next = indexItem(item, next);
			next = indexItems(item.getItems(), next);
		}
		return next;
	}

	private TreeItem indexItem(TreeItem item, TreeItem first) {
		MentionTreeRow node = contextOf(item);
		if (node == null) {
			return first;
		}
		// Only rows with an item are recorded, so headers and the placeholder are never chosen as
		// first.
		itemsByContext.put(node.item(), item);
		return first == null ? item : first;
	}

	/**
	 * Expands a node when any direct child carries an item, or when its label is exactly "Open
	 * tabs" or "Connections".
	 */
	private boolean shouldExpand(MentionTreeRow node) {
		if (node.children().stream().anyMatch(MentionTreeRow::hasItem)) {
			return true;
		}
		return "Open tabs".equals(node.label())
				|| "Connections".equals(node.label());
	}

	private void toggleSelected() {
		if (isNullOrDisposed(tree)) {
			return;
		}
		TreeItem[] selected = tree.getSelection();
		if (selected.length == 0) {
			return;
		}
		TreeItem item = selected[0];
		Object data = item.getData();
		if (data instanceof MentionTreeRow == false) {
			return;
		}
		MentionTreeRow node = (MentionTreeRow) data;
		if (node.hasItem() == false) {
			return;
		}
		// After the host toggles the item, the row's checkbox is set straight from the predicate,
		// so it matches without waiting for a new snapshot.
		activateItem(node);
		syncCheckbox(item, node);
	}

	/**
	 * Updates only the first Button among the row composite's children; rows without a composite
	 * are skipped.
	 */
	private void syncCheckbox(TreeItem item, MentionTreeRow node) {
		Composite row = TreeRowColorizer.getRowComposite(item);
		if (row == null) {
			return;
		}
		boolean includeScope = host.getAttachedPredicate().test(node.item());
		for (Control child : row.getChildren()) {
			if (child instanceof Button) {
				Button checkbox = (Button) child;
				checkbox.setSelection(includeScope);
				return;
			}
		}
	}

	private void moveSelection(int delta) {
		if (isNullOrDisposed(tree)) {
			return;
		}
		List<TreeItem> items = visibleItems();
		if (items.isEmpty()) {
			return;
		}
		int index = selectionLabelIndex(items);
		// The result is clamped to the list: with 5 visible rows and index 4, down gives min(4, 5)
		// = 4. With nothing selected the index starts at 0, so down selects the second row.
		int next = Math.max(0, Math.min(items.size() - 1, index + delta));
		selectItem(items.get(next));
	}

	/**
	 * Also returns 0 when the selected item is not visible, for example inside a collapsed parent.
	 */
	private int selectionLabelIndex(List<TreeItem> items) {
		TreeItem[] selected = tree.getSelection();
		if (selected.length == 0) {
			return 0;
		}
		TreeItem current = selected[0];
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i) == current) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Pre-order list that skips the children of collapsed items; group rows and the placeholder
	 * are included.
	 */
	private List<TreeItem> visibleItems() {
		List<TreeItem> items = new ArrayList<>();
		collectVisible(tree.getItems(), items);
		return items;
	}

	private static void collectVisible(TreeItem[] roots, List<TreeItem> out) {
		for (TreeItem item : roots) {
			out.add(item);
			if (item.getExpanded()) {
				collectVisible(item.getItems(), out);
			}
		}
	}

	/**
	 * Example: index 3 with totalCount 10 gives "Selected 3 / 10".
	 */
	private String selectionLabel(int index) {
		return "Selected " + index + " / " + totalCount;
	}

	// Places the popup above the anchor control, clamped to the monitor's client area.
	private void position() {
		if (isNullOrDisposed(shell) || isNullOrDisposed(host.getEditor())) {
			return;
		}
		org.eclipse.swt.graphics.Point editorSize = host.getEditor()
				.getSize();
		org.eclipse.swt.graphics.Point editor = host.getEditor()
				.toDisplay(0, 0);
		// Width follows the editor with a floor of 380, and x is clamped so the right edge stays
		// on the monitor.
		int width = Math.max(MIN_WIDTH, editorSize.x);
		int height = POPUP_HEIGHT;
		Rectangle bounds = monitorBounds();
		int maxX = bounds.x + bounds.width - width;
		int x = Math.max(bounds.x, Math.min(maxX, editor.x));
		int anchor = anchorY(editor.y);
		int maxY = bounds.y + bounds.height - height;
		// Bottom edge sits 6 pixels above the anchor's top. For anchor 900 and height 360, y =
		// 534, then kept between the monitor's top and bounds.y + bounds.height - 360.
		int y = Math.max(bounds.y, Math.min(maxY, anchor - height - 6));
		shell.setBounds(x, y, width, height);
	}

	/**
	 * Uses the anchor's top edge in display coordinates, or the editor's top when there is no live
	 * anchor.
	 */
	private int anchorY(int y) {
		Control anchor = host.getAnchor();
		if (isNullOrDisposed(anchor)) {
			return y;
		}
		org.eclipse.swt.graphics.Point lower = anchor.toDisplay(0, 0);
		return lower.y;
	}

	private Rectangle monitorBounds() {
		// Falls back to the primary monitor's client area when the editor reports no monitor.
		Monitor monitor = host.getEditor().getMonitor();
		if (monitor != null) {
			return monitor.getClientArea();
		}
		return host.getEditor().getDisplay().getPrimaryMonitor().getClientArea();
	}

	/**
	 * Ctrl or Command with Enter; further modifiers are not excluded.
	 */
	private static boolean isCtrlEnter(KeyEvent event) {
		if ((event.stateMask & (SWT.CTRL | SWT.COMMAND)) == 0) {
			return false;
		}
		return event.keyCode == SWT.CR || event.keyCode == SWT.LF;
	}
}
