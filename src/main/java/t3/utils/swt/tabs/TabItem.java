/*
 * Tab item for DTabFolder that accepts only TabContent controls, registers each one with
 * AiHelperService, and reports text, tooltip colour and disposal to the folder's TabFolderManager.
 * Listeners are stored as handler functions so that moveTo can replay them. moveTo detaches the
 * content and reparents it to the target folder, then builds a new item and copies handlers, text,
 * tooltip and data onto it. It then selects and activates that item, calls the move handlers with
 * the old and new items, and disposes itself while leaving the content alive. Tasks requested
 * before any control exists are flagged and run once setControl receives one.
 */
package t3.utils.swt.tabs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Listener;

import t3.mcp.tabs.AiHelperService;
import t3.utils.gui.CloseableScriptTab;
import t3.utils.swt.SwtUtils;

public class TabItem extends DTabItemBase implements CloseableScriptTab {

	/**
	 * Each item gets the next number for toString, so the first item created is "DTI.0".
	 */
	private static int nextItemId = 0;
	private final int itemId = nextItemId++;

	protected boolean closeable = true;
	protected final TabFolderManager controller;

	/**
	 * These handler lists are kept so that moveTo can copy them to the replacement item.
	 */
	protected List disposeListeners = new ArrayList<>();
	protected List listeners = new ArrayList<>();
	protected List moveListeners = new ArrayList<>();
	protected Map namedListeners = new HashMap<>();

	/**
	 * moveTo clears this before disposing the old item, so onDispose skips the dispose handlers
	 * and leaves the moved content undisposed.
	 */
	protected boolean disposeOnDispose = true;
	protected boolean showClose = true;
	/**
	 * Set when runPending finds no control; setControl later consumes it.
	 */
	private boolean pendingRun = false;

	protected Color tooltipColor = null;

	public TabItem(DTabFolder folder, int index, boolean showClose) {
		super(folder, 0, index);
		this.showClose = showClose;
		controller = folder.getController();
		// Uses the superclass method because this class's override only stores a handler, and
		// onDispose must be a real SWT listener.
		super.addDisposeListener(this::onDispose);
	}

	public TabItem(DTabFolder folder, int index) {
		this(folder, index, true);
	}

	public void runPending() {
		TabContent tc = getTabControl();
		if (tc == null)
			pendingRun = true;
		else
			tc.runPendingTasks();
	}

	public TabContent getTabControl() {
		return (TabContent) super.getControl();
	}

	public TabContent getContent() {
		return getTabControl();
	}

	@Override
	public void setControl(Control control) {
		// Null is allowed and detaches the control; any other non-TabContent control throws.
		if(control != null && ! (control instanceof TabContent)) {
			throw new IllegalArgumentException("must be an instance of DTabControl");
		}
		super.setControl(control);
		if(control instanceof TabContent) {
			TabContent tc = (TabContent) control;
			AiHelperService.getInstance().register(tc);
		}
		// This runs after super.setControl so that runPending finds the new control. With a null
		// control, runPending sets the flag again.
		if(pendingRun) {
			pendingRun = false;
			runPending();
		}
		if (control != null)
			controller.updateLayout();
	}
	
	protected void onDispose(DisposeEvent e) {
		if(disposeOnDispose) {
			// Each handler is applied to this item to obtain a DisposeListener, which then
			// receives the same event.
			disposeListeners.forEach(e0 -> ((DisposeListener) ((TabFunction) e0).apply(this)).widgetDisposed(e));
			TabContent tc = getTabControl();
			if(tc != null && ! tc.isDisposed()) {
				tc.dispose();
			}
		}

		// The controller is told even when disposeOnDispose is false, so the disposal at the end
		// of moveTo reaches it too.
		SwtUtils.runLater(() -> controller.itemDisposed(this));
	}

	protected TabItem moveToEnd(DTabFolder folder) {
		return moveTo(folder, folder.getItemCount());
	}

	protected TabItem moveTo(DTabFolder folder, int index) {
		TabContent control = getTabControl();
		
		// Detaching through setControl(null) skips registration and the layout update.
		setControl(null);
		control.setParent(folder);
		
		// A negative index appends at the end, as moveToEnd does by passing the item count.
		TabItem richTabItem = new TabItem(folder, index < 0 ? folder.getItemCount() : index, showClose);
		// addListenerHandler also re-registers each SWT listener on the new item; named handlers
		// copy only when absent.
		disposeListeners.forEach((Consumer<TabFunction>) richTabItem::addDisposeHandler);
		listeners.forEach((Consumer<TabListenerFunction>) richTabItem::addListenerHandler);
		moveListeners.forEach((Consumer<BiConsumer<TabItem, TabItem>>) richTabItem::addMoveHandler);
		namedListeners.forEach((BiConsumer<String, TabFunction>) richTabItem::addNamedListener);
		richTabItem.setControl(control);
		richTabItem.setShowClose(getShowClose());
		richTabItem.setStyledText(getStyledText());
		richTabItem.setTooltip(getTooltipText());
		richTabItem.setTooltipColor(getTooltipColor());
		richTabItem.setData("isTooltipCustomized", getData("isTooltipCustomized"));

		folder.setSelection(richTabItem);
		folder.getController().activateItem(richTabItem);

		control.setVisible(true);

		// Runs after the new item is selected and activated, while this old item is still
		// undisposed.
		moveListeners.forEach((Consumer<BiConsumer<TabItem, TabItem>>) h -> h.accept(this, richTabItem));


		disposeOnDispose = false;
		dispose();
		return richTabItem;
	}

	public TabItem moveToIndex(int index) {
		return moveTo(getFolder(), index);
	}

	public void setCloseable(boolean closeable) {
		this.closeable = closeable;
	}

	public boolean isCloseable() {
		return closeable;
	}

	@Override
	public boolean tryClose(boolean closing) {
		TabContent tc = getTabControl();
		
		// Closes unless the content is a CloseableScriptTab whose tryClose returns false; null or
		// plain content always closes.
		if (!(tc instanceof CloseableScriptTab && !((CloseableScriptTab) tc).tryClose(closing))) {
			dispose();
			return true;
		}

		return false;
	}

	public DTabFolder getFolder() {
		return (DTabFolder) super.getParent();
	}

	public DTabFolder getTabFolder() {
		return getFolder();
	}

	@Override
	public void addDisposeListener(DisposeListener listener) {
		// The listener is only stored here; it fires from onDispose, and only while
		// disposeOnDispose is true.
		addDisposeHandler(item -> listener);
	}

	public void addDisposeHandler(TabFunction op) {
		disposeListeners.add(op);
	}

	@Override
	public void addListener(int eventType, Listener listener) {
		addListenerHandler(item -> new Pair<>(eventType, listener));
	}

	public void addListenerHandler(TabListenerFunction op) {
		listeners.add(op);
		// The handler is applied right away to register the pair with SWT.
		Pair<Integer, Listener> apply = (Pair<Integer, Listener>)op.apply(this);
		super.addListener(apply.getFirst(), apply.getSecond());
	}

	public void addMoveHandler(BiConsumer<TabItem, TabItem> op) {
		moveListeners.add(op);
	}

	public void addNamedListener(String name, TabFunction op) {
		// The first handler under a name wins; later ones are ignored.
		namedListeners.putIfAbsent(name, op);
	}

	@Override
	public String toString() {
		return "DTI." + itemId;
	}

	public void setTooltipColor(Color tooltipColor) {
		this.tooltipColor = tooltipColor;
		// The controller is notified before the folder repaints with the new colour.
		refreshController();
		getFolder().redraw();
	}

	public Color getTooltipColor() {
		return tooltipColor;
	}

	public boolean isShowClose() {
		return showClose;
	}

	@Override
	public void setText(String text) {
		// Plain text goes through setStyledText so the controller and AiHelperService are
		// notified. DTabItemBase calls CTabItem.setText, so there is no recursion.
		setStyledText(new StyledString(text));
	}

	@Override
	public void setStyledText(StyledString styledText) {
		super.setStyledText(styledText);
		refreshController();
		TabContent tc = getTabControl();
		// AiHelperService is refreshed only while live content exists.
		if (tc != null && ! tc.isDisposed()) {
			AiHelperService.getInstance().refresh(tc);
		}
	}

	public void refreshController() {
		getFolder().getController().itemChanged(this);
	}

	@Override
	public CTabFolder getParent() {
		return getFolder();
	}

	@Override
	public Control getControl() {
		return getTabControl();
	}

}
