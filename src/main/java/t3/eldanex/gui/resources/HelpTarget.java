package t3.eldanex.gui.resources;

import java.util.UUID;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

import app.eldanex.gui.AppWindow;
import t3.eldanex.gui.chatGPT.context.GlobalAiHelpComposite;
import t3.utils.swt.GridDataBuilder;

/**
 * The AI Helper pane of the sidebar: the window's global AI helper. When the pane was moved into a
 * window of its own, that window can be brought to the front.
 */
public class HelpTarget extends Composite {

	private final AppWindow appWindow;
	private final GlobalAiHelpComposite helper;

	public HelpTarget(Composite parent, int style, AppWindow appWindow) {
		super(parent, style);
		this.appWindow = appWindow;
		// The pane fills the sidebar page, so the helper's transcript takes the height the input leaves.
		setLayoutData(GridDataBuilder.fillBoth().build());
		setLayout(new FillLayout());
		helper = GlobalAiHelpComposite.getOrCreate(this, appWindow);
	}

	public GlobalAiHelpComposite getHelper() {
		return helper;
	}

	/** Selects the helper's attached tab with this id. */
	public void selectDocument(UUID id) {
		helper.selectDocument(id);
	}

	/**
	 * Brings the pane's window to the front when the pane sits in a window of its own; false when
	 * it is docked in the main window.
	 */
	public boolean activateWindow() {
		// A disposed pane has no window to bring forward.
		Shell shell = isDisposed() ? null : getShell();
		// Docked in the main window, where there is nothing of its own to activate.
		if (shell == null || shell == AppWindow.getShell()) {
			return false;
		}
		// Restored first, so a minimized window comes back when it is activated.
		shell.setMinimized(false);
		shell.forceActive();
		return true;
	}
}
