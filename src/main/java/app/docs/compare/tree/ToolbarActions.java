package app.docs.compare.tree;

/**
 * The toolbar of a comparison: its listeners run the controller's actions.
 */
class ToolbarActions {

	final ComparisonController controller;

	ToolbarActions(ComparisonController controller) {
		// Holds only the controller; each action is a controller method.
		this.controller = controller;
	}
}
