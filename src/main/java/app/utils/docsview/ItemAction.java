package app.utils.docsview;

/**
 * An action that a menu or tool item runs.
 */
@FunctionalInterface
interface ItemAction {

	/**
	 * Takes no event, so an action can be run without a widget.
	 */
	void execute();
}
