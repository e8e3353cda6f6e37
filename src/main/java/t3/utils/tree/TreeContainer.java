package t3.utils.tree;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Color;

import app.utils.connman.MongoServerConnection;
import t3.utils.connlist.ColorableItem;
import t3.utils.connlist.ConnectionTreeNode;

/**
 * A tree item that holds child items.
 */
public abstract class TreeContainer extends ColorableItem {

	/** The owner. */
	protected final ConnectionTreeNode owner;

	/** The children. */
	protected final List children = new ArrayList<>();

	/**
	 * Instantiates a new tree container.
	 *
	 * @param owner the owner
	 */
	public TreeContainer(ConnectionTreeNode owner) {
		// The owner may be null; getParent then returns null.
		this.owner = owner;
	}

	/**
	 * Gets the owner.
	 *
	 * @return the owner
	 */
	public ConnectionTreeNode getOwner() {
		return owner;
	}

	/**
	 * Returns the Color of this container
	 * 
	 * @return the color
	 */
	@Override
	public Color getColor() {
		// Without a connection the inherited colour is used. Otherwise the colour comes from the
		// connection's colour map under this container's key.
		if (getConnection() == null)
			return super.getColor();
		return getConnection().getColorManager().getColor(getColorKey());

	}

	/**
	 * Sets the color of this container
	 * 
	 * @param color the new color
	 */
	@Override
	public void setColor(Color color) {
		MongoServerConnection conn = getConnection();
		// Without a connection there is nowhere to store the colour, so the call does nothing.
		if (conn == null) {
			return;
		}
		conn.getColorManager().setColor(color, getColorKey());

	}

	/**
	 * Adds the child.
	 *
	 * @param colorableItem the child
	 */
	public synchronized void addChild(ColorableItem colorableItem) {
		children.add(colorableItem);
	}

	/**
	 * Removes the child.
	 *
	 * @param colorableItem the child
	 */
	public synchronized void removeChild(ColorableItem colorableItem) {
		children.remove(colorableItem);
	}

	/**
	 * Clear.
	 */
	public synchronized void clear() {
		children.clear();
	}

	/**
	 * Gets a copy of the children.
	 *
	 * @return the children
	 */
	public synchronized List getChildren() {
		// Returns a snapshot, so callers can iterate it while other threads add or remove children
		// under this lock.
		return new ArrayList(children);
	}

	/**
	 * Gets the child count.
	 *
	 * @return the child count
	 */
	public synchronized int getChildCount() {
		return children.size();
	}

	/**
	 * Checks if this is a folder.
	 *
	 * @return true, if it is a folder
	 */
	public abstract boolean isFolder();

	/**
	 * Checks for child.
	 *
	 * @param title the title
	 * @return true, if successful
	 */
	public synchronized boolean hasChild(String title) {
		// Returns on the first exact, case-sensitive name match. A child whose name is null throws
		// here.
		for (ColorableItem colorableItem : (List<ColorableItem>) children) {
			if (colorableItem.getName().equals(title)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Gets the child.
	 *
	 * @param title the title
	 * @return the child, or null if there is none with that name
	 */
	public synchronized ColorableItem getChild(String title) {
		// addChild does not reject duplicate names, so the first-added child with the name wins.
		for (ColorableItem colorableItem : (List<ColorableItem>) children) {
			if (colorableItem.getName().equals(title)) {
				return colorableItem;
			}
		}
		return null;
	}

	/**
	 * Gets the color key.
	 *
	 * @return the color key
	 */
	public abstract String getColorKey();

	public abstract void api();

	/*
	 * (non-Javadoc)
	 * 
	 * @see t3.utils.connlist.ColorableItem#getParent()
	 */
	@Override
	public ColorableItem getParent() {
		// A container's parent is always its owning node.
		return getOwner();
	}

}
