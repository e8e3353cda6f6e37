package t3.eldanex.gui.querybuilder;

/**
 * Holds the query builder panel whose collection box a listener serves.
 */
class QueryHost {

	/**
	 * Set once; the listener reaches the panel's collection box through it.
	 */
	final CopyContext panel;

	QueryHost(CopyContext panel) {
		this.panel = panel;
	}
}
