package t3.navigator.tree.nodes;

import java.util.List;

import app.queries.tree.TreeNode;

/**
 * A table of an SQL connection in a navigator tree: besides its name it is found by its second name
 * (the schema-qualified one) and by its aliases.
 */
public abstract class TableNode extends TreeNode {

	protected TableNode(TreeNode parent) {
		super(parent);
	}

	/**
	 * The schema-qualified name, also matched when the table is looked up.
	 */
	public abstract String getSecondaryName();

	/**
	 * Further names the table is found by.
	 */
	public abstract List<String> getAliases();
}
