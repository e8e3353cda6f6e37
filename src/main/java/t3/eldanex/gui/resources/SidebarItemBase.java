package t3.eldanex.gui.resources;

import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import t3.utils.gui.theming.Theme;
import t3.utils.swt.GridLayoutBuilder;

/**
 * An item of the sidebar's strip (a tab or a button): it is drawn selected while its supplier
 * says it is active, highlighted while the mouse is over it, and plain otherwise.
 */
public abstract class SidebarItemBase extends Composite {

	protected final Cursor clickCursor;
	private final Supplier<Boolean> isActive;
	private final MouseTrackListener hoverListener;
	private boolean hover;

	protected SidebarItemBase(Composite parent, Supplier<Boolean> isActive, int style) {
		super(parent, style);
		this.isActive = isActive;
		// A system cursor belongs to the display and must not be disposed here.
		this.clickCursor = getDisplay().getSystemCursor(SWT.CURSOR_HAND);
		setLayout(GridLayoutBuilder.fillDefaults().create());
		this.hoverListener = new MouseTrackAdapter() {
			@Override
			public void mouseEnter(MouseEvent e) {
				hover = true;
				refreshState();
			}

			@Override
			public void mouseExit(MouseEvent e) {
				hover = false;
				refreshState();
			}
		};
		addMouseTrackListener(hoverListener);
		setCursor(clickCursor);
	}

	/** Highlights the item while the mouse is over one of its parts. */
	protected MouseTrackListener getHoverListener() {
		return hoverListener;
	}

	public boolean isActive() {
		Boolean active = isActive.get();
		// A null from the supplier counts as inactive.
		return active != null && active;
	}

	/** Draws the item for its state now: selected, highlighted or plain. */
	public void refreshState() {
		// Listeners can fire after disposal, and then nothing is drawn.
		if (isDisposed()) {
			return;
		}
		Color background;
		// Selected wins over hover. A selected item under the mouse keeps the selected color.
		if (isActive()) {
			background = Theme.getColor("sidebar-selected", getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION));
		} else if (hover) {
			background = Theme.getColor("sidebar-hover", getDisplay().getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW));
		} else {
			// Plain uses the parent's background, so the item blends into the strip.
			background = getParent().getBackground();
		}
		setBackground(background);
		// Children are recolored too. Otherwise the icon label keeps its own background over the
		// highlight.
		for (Control child : getChildren()) {
			child.setBackground(background);
		}
		redraw();
	}
}
