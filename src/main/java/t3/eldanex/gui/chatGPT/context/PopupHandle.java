package t3.eldanex.gui.chatGPT.context;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.utils.gui.LoadingSpinner;
import t3.utils.gui.SpinnerKind;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

/**
 * The working-tab row above the AI Helper's input: a "Lock context" checkbox, the name of the
 * working tab, a button that drops it, and a spinner while the mention popup loads. The mention
 * popup opens above this row.
 */
class PopupHandle extends Composite {

	private static final String NO_TAB = "No working tab";

	/** Whether the context is locked. */
	boolean checked;
	final Button checkbox;
	final Consumer<Boolean> checkedListener;
	final Runnable runCallback;

	private final Label tabLabel;
	private final ToolItem removeItem;
	private final LoadingSpinner spinner;
	private ContextItem currentTab;

	PopupHandle(Composite parent, Consumer<Boolean> checkedListener, Runnable runCallback) {
		super(parent, SWT.NONE);
		this.checkedListener = checkedListener;
		this.runCallback = runCallback;
		setLayout(GridLayoutBuilder.create().columns(4).margins(0, 0).build());

		checkbox = new Button(this, SWT.CHECK);
		checkbox.setText("Lock context");
		checkbox.setToolTipText("Keep the working tab when you switch to other tabs");
		checkbox.addSelectionListener(new SelectionRefreshListener(this));

		tabLabel = new Label(this, SWT.NONE);
		tabLabel.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());

		spinner = LoadingSpinner.create(this, SWT.NONE, SpinnerKind.Spinner16x16);
		spinner.setLayoutData(GridDataBuilder.create().align(SWT.END, SWT.CENTER).build());
		spinner.setVisible(false);

		ToolBar bar = new ToolBar(this, SWT.FLAT);
		bar.setLayoutData(GridDataBuilder.create().align(SWT.END, SWT.CENTER).build());
		removeItem = new ToolItem(bar, SWT.PUSH);
		removeItem.setText("\u00d7");
		removeItem.setToolTipText("Remove the working tab from the context");
		removeItem.addSelectionListener(new RunCallbackListener(this));
		updateControls();
	}

	void setLocked(boolean locked) {
		checked = locked;
		updateControls();
	}

	void setCurrentTab(ContextItem tab) {
		currentTab = tab;
		updateControls();
	}

	/** Shows the spinner while the mention popup collects its content. */
	void setBusy(boolean busy) {
		if (SwtUtils.isDisposed(spinner)) {
			return;
		}
		spinner.setVisible(busy);
		if (busy) {
			spinner.start();
		} else {
			spinner.stop();
		}
	}

	/** Hides the working tab's tooltip, so it does not cover the mention popup. */
	void hideTip() {
		if (!SwtUtils.isDisposed(tabLabel)) {
			tabLabel.setToolTipText(null);
		}
	}

	void updateControls() {
		if (SwtUtils.anyDisposed(checkbox, tabLabel, removeItem)) {
			return;
		}
		checkbox.setSelection(checked);
		tabLabel.setText(currentTab != null ? currentTab.label() : NO_TAB);
		tabLabel.setToolTipText(currentTab != null ? currentTab.icon() : null);
		// A locked working tab stays until the lock is released.
		removeItem.setEnabled(currentTab != null && !checked);
		layout(true);
	}
}
