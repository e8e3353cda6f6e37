package t3.eldanex.gui.querybuilder;

/**
 * Selecting a collection in the query builder's collection box reloads the builder for it.
 */
class CollectionReloadListener extends HostSelectionListener {

	CollectionReloadListener(CopyContext panel) {
		// The panel is handed on wrapped in a QueryHost, which only holds it.
		super(new QueryHost(panel));
	}
}
