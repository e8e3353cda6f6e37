package app.eldanex.gui;

import t3.utils.connlist.ViewNode;

/** A view to copy and the name it gets in the target database. */
final class ViewCopyPlan {

	final ViewNode view;
	/**
	 * The name in the target database, which can differ from the view's own.
	 */
	final String targetName;

	ViewCopyPlan(ViewNode view, String targetName) {
		this.view = view;
		this.targetName = targetName;
	}
}
