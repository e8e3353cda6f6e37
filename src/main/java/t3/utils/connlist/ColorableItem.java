package t3.utils.connlist;

import java.util.UUID;
import java.util.function.Consumer;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Color;

import app.utils.connman.MongoServerConnection;
import t3.model.RestrictionLevel;

/**
 * An item of the connection tree (connection, database, folder, collection, ...). Unless an item
 * says otherwise it belongs to the connection of its parent, takes its parent's colour and lock,
 * and shows no tooltip.
 */
public abstract class ColorableItem {

	private Color color;
	private String alias;
	private boolean starred;
	private String note;

	public abstract String getName();

	/** The item above this one; null for a top-level item. */
	public ColorableItem getParentItem() {
		return null;
	}

	/**
	 * Subclasses override getParentItem; every walk up the tree goes through this method.
	 */
	public ColorableItem getParentNode() {
		return getParentItem();
	}

	public ColorableItem getParent() {
		return getParentNode();
	}

	public MongoServerConnection getConnection() {
		ColorableItem parent = getParentNode();
		// An item without a connection of its own asks upward, and a top-level item without an
		// override has none.
		return parent == null ? null : parent.getConnection();
	}

	/** The id of the item's connection; null when it has none. */
	public UUID getConnectionId() {
		MongoServerConnection connection = getConnection();
		return connection == null ? null : connection.getId();
	}

	/** The connection item this item is shown under. */
	public ConnectionTreeNode getConnectionTreeNode() {
		ColorableItem parent = getParentNode();
		return parent == null ? null : parent.getConnectionTreeNode();
	}

	public ConnectionTreeNode getConnectionNode() {
		return getConnectionTreeNode();
	}

	public ConnectionTreeNode getView() {
		return getConnectionTreeNode();
	}

	/** The text the tree's search matches against. */
	public String getSearchText() {
		return getName();
	}

	/** The name, or the alias followed by the name in brackets when the item has one. */
	public StyledString getStyledName() {
		return app.eldanex.gui.StyledStrings.describe(getName(), getAlias());
	}

	/** The item's own colour, else its parent's; null for none. */
	public Color getColor() {
		// The item's own colour wins; otherwise the lookup climbs until an ancestor has one.
		if (color != null) {
			return color;
		}
		ColorableItem parent = getParentNode();
		return parent == null ? null : parent.getColor();
	}

	public void setColor(Color color) {
		this.color = color;
	}

	/** The name the user gave the item (shown beside its own name); null for none. */
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		// A blank alias is stored as null, so getAlias never returns an empty or whitespace-only
		// string.
		this.alias = alias == null || alias.isBlank() ? null : alias;
	}

	/** Takes back the alias saved for the item (the window's ItemStore, item-aliases.properties). */
	protected void loadAlias() {
		app.eldanex.gui.AppWindow window = app.eldanex.gui.AppWindow.getInstance();
		// Without a window or its store, the alias stays unset.
		if (window != null && window.getFonts() != null) {
			setAlias(window.getFonts().getAlias(this));
		}
	}

	/** The user's note on the item, kept as typed; null for none. */
	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		// Unlike setAlias, a blank note is stored as given.
		this.note = note;
	}

	public void clearAlias() {
		setAlias(null);
	}

	public void clearNote() {
		setNote(null);
	}

	public String getAnnotation() {
		return getNote();
	}

	/** Whether the item is listed under the Starred item. */
	public boolean isStarred() {
		return starred;
	}

	public void setStarred(boolean starred) {
		this.starred = starred;
	}

	/** Locked because the connection (or an item above) is. */
	public boolean isIndirectlyLocked() {
		ColorableItem parent = getParentNode();
		// Any ancestor with a level other than NONE locks this item; the item's own level is not
		// considered here.
		return parent != null && (parent.isIndirectlyLocked() || parent.getRestrictionLevel() != RestrictionLevel.NONE);
	}

	public RestrictionLevel getRestrictionLevel() {
		ColorableItem parent = getParentNode();
		// Without an override, an item takes the level of the nearest ancestor that defines one;
		// the top of the tree gives NONE.
		return parent == null ? RestrictionLevel.NONE : parent.getRestrictionLevel();
	}

	/** Locked items are left out of copying. */
	public boolean isLocked() {
		// Only LOCKED counts here; READ-only levels other than NONE still leave the item unlocked.
		return getRestrictionLevel() == RestrictionLevel.LOCKED;
	}

	public boolean isReadOnly() {
		// Any level other than NONE makes the item read-only, LOCKED included.
		return getRestrictionLevel() != RestrictionLevel.NONE;
	}

	public boolean hasToolTip() {
		return false;
	}

	/** Hands the tooltip text (a StyledString) to the consumer, possibly later. */
	public void fetchAsyncToolTipText(Consumer consumer, boolean isTreeHover) {
	}

	/** Whether the tree's hover shows statistics of the item. */
	public boolean hasStats() {
		return false;
	}

	/** Hands the statistics text to the consumer, possibly later; loadNow reads them again. */
	public void fetchStats(Consumer<String> consumer, boolean loadNow) {
	}

	@Override
	public String toString() {
		return getName();
	}
}
