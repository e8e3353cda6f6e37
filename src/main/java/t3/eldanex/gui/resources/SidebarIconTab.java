package t3.eldanex.gui.resources;

import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.swt.GridDataBuilder;

/**
 * An icon tab of the sidebar's strip. It shows as selected while its supplier says so, unless it
 * was explicitly deselected (a closed popup); the next click selects it again and runs its action.
 */
public class SidebarIconTab extends SidebarItemBase {

	/** The component id that UI automation finds the tab by. */
	static final String COMPONENT_ID_KEY = "@@_COMPONENT_ID_@@";

	private final Runnable action;
	private final Label iconLabel;
	/**
	 * When true, the tab shows as unselected whatever the supplier says. Only select() or
	 * setSelected(true) clears it.
	 */
	private boolean deselected;

	public SidebarIconTab(Composite parent, Image icon, Supplier<Boolean> selectedWhen, Runnable action, String key) {
		super(parent, selectedWhen, SWT.NONE);
		this.action = action;
		// A 36-pixel row that fills the strip's width.
		setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).hint(SWT.DEFAULT, 36).create());
		iconLabel = new Label(this, SWT.CENTER);
		iconLabel.setImage(icon);
		iconLabel.setLayoutData(GridDataBuilder.fillDefaults().grab(true, true).align(SWT.CENTER, SWT.CENTER).create());
		iconLabel.setCursor(clickCursor);
		// SWT sends an exit to the parent when the mouse moves onto the label, so the label needs
		// the hover listener too.
		iconLabel.addMouseTrackListener(getHoverListener());
		iconLabel.addMouseListener(new TabClickListener(this));
		// Clicks on the label do not reach the composite, so both get a listener.
		addMouseListener(new TabClickListener(this));
		if (key != null) {
			setData(COMPONENT_ID_KEY, key);
		}
	}

	@Override
	public boolean isActive() {
		return !deselected && super.isActive();
	}

	/** Selects the tab: its action runs. */
	public void select() {
		deselected = false;
		// The action runs before the redraw, so the tab is drawn in the state the action leaves.
		action.run();
		refreshState();
	}

	/** Shows the tab as not selected until it is selected again (or as its supplier says). */
	public void setSelected(boolean selected) {
		deselected = !selected;
		refreshState();
	}

	public void setTooltip(String text) {
		setToolTipText(text);
		iconLabel.setToolTipText(text);
	}
}
