package t3.eldanex.gui.resources;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/** The holder of a sidebar panel that was popped out into a window of its own. */
public class DetachedPanel extends Composite {

	private final Window window;

	public DetachedPanel(Composite parent, int style, Window window) {
		super(parent, style);
		this.window = window;
		// FillLayout, so the panel put in fills the holder.
		setLayout(new FillLayout());
	}

	/** The window the panel was popped out into. */
	public Window getWindow() {
		return window;
	}
}
