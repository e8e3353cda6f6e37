/*
 * Turns tree selection objects into optional targets that other GUI code acts on. A sidebar target
 * carries a connection, a database name with null turned into an empty string, and a title that is
 * kept only when the caller asks for a label. An item entry names a collection plus an inner index
 * name. The openable and visible checks pass collection and view nodes through only while they are
 * available. Every method returns an empty Optional, not null, for objects it does not handle.
 */
package app.eldanex.gui;

import com.google.common.base.Strings;

import java.util.Optional;

import t3.utils.connlist.CollectionNode;
import t3.utils.connlist.UserNode;
import t3.utils.connlist.IndexGroupNode;
import t3.utils.connlist.IndexNode;
import t3.utils.connlist.NodeLabelItem;
import t3.utils.connlist.RevealTarget;
import t3.utils.connlist.ViewNode;
import t3.utils.connlist.folders.UsersNode;
import t3.utils.connlist.folders.ContainerNode;
import t3.utils.connlist.DatabaseNode;

final class ObjectOptionals
{
	private ObjectOptionals() {
	}

	/**
	 * Database and group nodes map to a sidebar target; anything else falls back to a plain node
	 * item. The name is kept as a title only when label is true.
	 */
	static Optional<SidebarTarget> asOptionalNode(Object object, boolean label) {
		// Database nodes are checked before the RevealTarget fallback, so they never get a title,
		// even when label is true.
		if (object instanceof DatabaseNode) {
			return Optional.of(toNode((DatabaseNode) object));
		}
		if (object instanceof UsersNode) {
			return Optional.of(toNode((UsersNode) object));
		}
		if (object instanceof UserNode) {
			return Optional.of(toNodeWithTitle((UserNode) object, label));
		}
		return asOptionalItem(object);
	}

	static Optional<SidebarTarget> asOptionalTreeNode(Object object, boolean label) {
		if (object instanceof DatabaseNode) {
			return Optional.of(toNode((DatabaseNode) object));
		}
		// Unlike asOptionalNode, which titles only UserNode, this keeps the name for any
		// NodeLabelItem.
		if (object instanceof NodeLabelItem) {
			return Optional.of(toNodeWithTitle((NodeLabelItem) object, label));
		}
		return asOptionalItem(object);
	}

	/**
	 * The item's connection and database, with no name to select. Objects that are not NodeItem
	 * give an empty Optional.
	 */
	private static Optional<SidebarTarget> asOptionalItem(Object object) {
		if (object instanceof RevealTarget) {
			final var p = (RevealTarget) object;
			return Optional.of(new SidebarTarget(p.getConnection(), Strings.nullToEmpty(p.getDatabaseName()), null));
		}
		return Optional.empty();
	}

	private static SidebarTarget toNode(DatabaseNode g) {
		return new SidebarTarget(g.getConnection(), Strings.nullToEmpty(g.getDatabaseName()), null);
	}

	private static SidebarTarget toNode(ContainerNode g) {
		return new SidebarTarget(g.getConnection(), Strings.nullToEmpty(g.getDatabaseName()), null);
	}

	private static SidebarTarget toNodeWithTitle(RevealTarget g, boolean label) {
		return new SidebarTarget(g.getConnection(), Strings.nullToEmpty(g.getDatabaseName()), label ? g.getName() : null);
	}

	static Optional<ItemEntry> asOptionalEntry(Object object) {
		CollectionNode parent;
		String innerName;
		boolean containerLike;
		// Each accepted kind resolves to its collection. An index node named n under collection C
		// gives (C, n, false), while a collection or index group gives (C, empty name, true).
		if (object instanceof CollectionNode) {
			parent = (CollectionNode) object;
			innerName = "";
			containerLike = true;
		} else if (object instanceof IndexNode) {
			final var indexNode = (IndexNode) object;
			parent = indexNode.getOwner().getCollectionNode();
			innerName = indexNode.getIndexName();
			containerLike = false;
		} else if (object instanceof IndexGroupNode) {
			parent = ((IndexGroupNode) object).getCollectionNode();
			innerName = "";
			containerLike = true;
		} else {
			return Optional.empty();
		}
		// An unavailable collection yields an empty Optional for all three kinds.
		if (parent.isUnavailable()) {
			return Optional.empty();
		}
		return Optional.of(new ItemEntry(parent, innerName, containerLike));
	}

	static Optional<CollectionNode> asOptionalOpenable(Object object) {
		if (object instanceof CollectionNode) {
			final var cn = (CollectionNode) object;
			if (!cn.isUnavailable()) {
				return Optional.of(cn);
			}
		}
		return Optional.empty();
	}

	static Optional<ViewNode> asOptionalVisible(Object object) {
		if (object instanceof ViewNode) {
			final var vn = (ViewNode) object;
			if (!vn.isUnavailable()) {
				return Optional.of(vn);
			}
		}
		return Optional.empty();
	}
}
