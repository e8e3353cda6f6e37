package t3.eldanex.gui.resources;

import java.util.Optional;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

import app.eldanex.gui.AppWindow;
import t3.utils.jobs.JobRunner;
import t3.utils.operations.OperationsTree;
import t3.utils.operations.panel.OperationsDetails;
import t3.utils.swt.GridDataBuilder;

/**
 * The Operations section of the sidebar (the task bar): the background operations of the window
 * and, below them, the details of the selected one.
 */
public class ResourcePaneHost extends SidebarSection {

	private OperationsTree operationsTree;
	private OperationsDetails operationsDetails;

	public ResourcePaneHost(Composite parent, int style, AppWindow appWindow) {
		super(parent, style, appWindow);
	}

	@Override
	public String getTitle() {
		return "Operations";
	}

	@Override
	public void buildContent() {
		// The tree is created first, so the details come below it.
		operationsTree = new OperationsTree(getContentArea(), SWT.NONE, findTaskProgress());
		// The tree grabs the free space; the details get what it leaves.
		operationsTree.setLayoutData(GridDataBuilder.fillDefaults().grab(true, true).create());
		operationsDetails = new OperationsDetails(getContentArea(), SWT.NONE);
	}

	/**
	 * The operations of the connections view the section is built in: the window hands that view
	 * out only once the view is built, and the section is built with it.
	 */
	private JobRunner findTaskProgress() {
		// Walks up to the nearest ConnectionsView; outside one, the window's own operations are
		// used.
		for (Composite parent = getParent(); parent != null; parent = parent.getParent()) {
			if (parent instanceof ConnectionsView view) {
				return view.getTaskProgress();
			}
		}
		return appWindow.getTaskProgress();
	}

	@Override
	public void bindListeners() {
		operationsTree.setSelectionListener(job -> {
			// A selection may come after the details were closed.
			if (!operationsDetails.isDisposed()) {
				operationsDetails.show(job);
			}
		});
	}

	public OperationsTree getOperationsTree() {
		return operationsTree;
	}

	public OperationsDetails getOperationsDetails() {
		return operationsDetails;
	}

	/** The operation selected in the list. */
	public Optional getOperationsSelection() {
		return operationsTree.getSelection();
	}

	/** The operation whose details are shown. */
	public Optional getOperationsTarget() {
		return operationsDetails.getJob();
	}

	/** Shows or hides the details below the list. */
	public void setOperationsVisible(boolean visible) {
		// Detached details belong to another window or tab and are neither shown nor hidden from
		// here.
		if (operationsDetails.isDisposed() || isOperationsDetached()) {
			return;
		}
		operationsDetails.setVisible(visible);
		((GridData) operationsDetails.getLayoutData()).exclude = !visible;
		// Laid out through all levels, so the tree resizes at once.
		getContentArea().layout(true, true);
	}

	/** Whether the details were moved out of the section (into a window or a tab). */
	public boolean isOperationsDetached() {
		// Detached means the details now have another parent; disposed details count as not
		// detached.
		return !operationsDetails.isDisposed() && operationsDetails.getParent() != getContentArea();
	}
}
