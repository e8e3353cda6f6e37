package t3.utils.operations.panel;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.FillLayout;

import app.eldanex.gui.AppWindow;
import t3.utils.operations.OperationsTree;
import t3.utils.state.CompositeBase;
import t3.utils.swt.tabs.DTabFolder;
import t3.utils.swt.tabs.TabContent;

/** Builds the operations of the task bar as a tab of the main tab area (moved out of the sidebar). */
public final class PanelFactory {

	private PanelFactory() {
	}

	/**
	 * The operations list above their details, split by the weights (when there are two of them).
	 */
	public static TabContent create(DTabFolder folder, AppWindow appWindow, List<Integer> weights, boolean savedOnExit) {
		// The tab has no state of its own (getState gives null). Whether it is saved on exit
		// follows the caller's flag.
		TabContent tab = new TabContent(folder, SWT.NONE) {
			@Override
			public CompositeBase getState() {
				return null;
			}

			@Override
			public boolean isSavedOnExit() {
				return savedOnExit;
			}
		};
		tab.setLayout(new FillLayout());
		// The children are created in order, so the tree sits above the details.
		SashForm sash = new SashForm(tab, SWT.VERTICAL);
		OperationsTree tree = new OperationsTree(sash, SWT.NONE, appWindow.getTaskProgress());
		OperationsDetails details = new OperationsDetails(sash, SWT.NONE);
		// Selecting an operation in the tree shows it in the details below.
		tree.setSelectionListener(details::show);
		// The weights are applied only when exactly two are given, one for each child of the sash.
		// Any other list keeps the default split.
		if (weights != null && weights.size() == 2) {
			sash.setWeights(weights.get(0), weights.get(1));
		}
		return tab;
	}
}
