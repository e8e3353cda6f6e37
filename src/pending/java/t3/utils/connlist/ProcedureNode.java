package t3.utils.connlist;

import t3.utils.connlist.folders.FunctionsNode;

/**
 * A stored JavaScript function of a database in the tree.
 */
public class ProcedureNode extends RevealTarget {

	public ProcedureNode(String name, FunctionsNode parent) {
		super(name, parent);
	}
}
