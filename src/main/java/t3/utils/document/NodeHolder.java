/*
 * Holds one replaceable reference to a MessageNode; asList wraps the current node in a new
 * one-element list, even when it is null.
 */
package t3.utils.document;

import java.util.ArrayList;
import java.util.List;

public class NodeHolder {
	private MessageNode node;

	public NodeHolder(MessageNode node) {
		this.node = node;
	}

	public MessageNode getNode() {
		return this.node;
	}

	public void setNode(MessageNode messageNode) {
		this.node = messageNode;
	}

	public List asList() {
		ArrayList list = new ArrayList();
		list.add(this.node);
		return list;
	}
}
