/*
 * Represents a folder among the starred items that takes its name, connection, tree node, color
 * and tooltip from the wrapped node while holding its own child items. Building a folder registers
 * it with its starred-items parent at once.
 */
package t3.utils.connlist;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.graphics.Color;

import app.utils.connman.MongoServerConnection;

public class ConnectionFolder extends ColorableItem implements ChildrenProvider {
	
	private StarredItemsNode parent;
	private ConnectionTreeNode node;
	/**
	 * Both getChildItems and getChildren return this live list, so callers can change it;
	 * duplicates are kept.
	 */
	private List children = new ArrayList();
	
	@Override
    public List getChildItems () {
		return children;
	}

	public ConnectionFolder(StarredItemsNode parent, ConnectionTreeNode node) {
		this.parent = parent;
		this.node = node;
		parent.addFolder(this);
	}

	public List getChildren() {
		return children;
	}

	public void addChild(ColorableItem node) {
		this.children.add(node);
	}

	public void removeChild(ColorableItem node) {
		// Removes only the first equal entry; an item not in the list leaves it unchanged.
		this.children.remove(node);
	}

	@Override
	public ColorableItem getParentItem() {
		return parent;
	}

	@Override
	public String getName() {
		return node.getName();
	}

	@Override
	public MongoServerConnection getConnection() {
		return node.getConnection();
	}

	@Override
	public ConnectionTreeNode getConnectionTreeNode() {
		return node.getConnectionTreeNode();
	}

	@Override
	public Color getColor() {
		return node.getColor();
	}

	@Override
	public boolean hasToolTip() {
		return true;
	}
	
	@Override
	public void fetchAsyncToolTipText(Consumer consumer, boolean isTreeHover) {
		node.fetchAsyncToolTipText(consumer, isTreeHover);
	}
}
