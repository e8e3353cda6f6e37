package t3.eldanex.gui.chatGPT.context;

import java.util.UUID;

import t3.mcp.tabs.GeneratedTarget;
import t3.mcp.tabs.TabKind;

/**
 * Something the user attached to a global AI helper question: an open tab (kind TAB), or a
 * collection of an open connection (kind COLLECTION), with the connection, database and
 * collection it stands for.
 */
record ContextItem(ViewMode kind, UUID itemId, String displayName, String connectionId, String connectionName,
		String databaseName, String collectionName, TabKind tabType, boolean connectionAvailable) {

	/** An open tab, from its snapshot. */
	static ContextItem from(GeneratedTarget target) {
		return new ContextItem(ViewMode.TAB, target.tabId(), target.displayName(), target.connectionId(),
				target.connectionName(), target.database(), target.collection(),
				target.kind() != null ? target.kind() : TabKind.OTHER, target.connectionActive());
	}

	static ContextItem fromTab(GeneratedTarget target) {
		return from(target);
	}

	static ContextItem fromTarget(GeneratedTarget target) {
		return from(target);
	}

	static ContextItem of(GeneratedTarget target) {
		return from(target);
	}

	/**
	 * A collection of an open connection; its id is derived from the names, so the same
	 * collection always gets the same id.
	 */
	static ContextItem of(String connectionName, String connectionId, String databaseName, String collectionName) {
		// A name-based UUID over "connectionId/database/collection" in UTF-8, so the same triple
		// gives the same id on every run. A null part becomes the text "null".
		UUID id = UUID.nameUUIDFromBytes((connectionId + "/" + databaseName + "/" + collectionName)
				.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		// Example: database shop and collection orders give the display name "shop.orders".
		// Collections are always marked available.
		return new ContextItem(ViewMode.COLLECTION, id, databaseName + "." + collectionName, connectionId,
				connectionName, databaseName, collectionName, TabKind.COLLECTION_VIEWER, true);
	}

	/** The snapshot form, as the tab registry describes tabs. */
	GeneratedTarget toTarget() {
		// The arguments follow GeneratedTarget's constructor order, which differs from this
		// record's components.
		return new GeneratedTarget(itemId, displayName, tabType, connectionAvailable, connectionId, connectionName,
				databaseName, collectionName);
	}

	UUID tabId() {
		return itemId;
	}

	UUID getId() {
		return itemId;
	}

	TabKind getTabType() {
		return tabType;
	}

	TabKind targetType() {
		return tabType;
	}

	boolean connectionType() {
		return connectionAvailable;
	}

	boolean enabled() {
		return connectionAvailable;
	}

	String resource() {
		return databaseName;
	}

	String url() {
		return collectionName;
	}

	String title() {
		return displayName;
	}

	boolean isTab() {
		return kind == ViewMode.TAB;
	}

	boolean isCollection() {
		return kind == ViewMode.COLLECTION;
	}

	ViewMode getKind() {
		return kind;
	}

	ViewMode viewMode() {
		return kind;
	}

	TabKind tabKind() {
		return tabType;
	}

	String database() {
		return databaseName;
	}

	String collection() {
		return collectionName;
	}

	String getDatabaseName() {
		return databaseName;
	}

	String getCollectionName() {
		return collectionName;
	}

	/** Whether a schema can be sampled for it: it names a connection and a collection. */
	boolean isScannable() {
		// A blank value counts as missing. The database name is not required.
		return connectionId != null && !connectionId.isBlank() && collectionName != null && !collectionName.isBlank();
	}

	TabKind getConnectionKind() {
		return tabType;
	}

	String getConnectionName() {
		return connectionName;
	}

	UUID getTabId() {
		return itemId;
	}

	String getTitle() {
		return displayName;
	}

	ViewMode getViewMode() {
		return kind;
	}

	/** The short text of its chip. */
	String label() {
		return displayName;
	}

	/** The chip's tooltip: where the item lives. */
	String icon() {
		// Example: local, shop, orders give "local > shop > orders". Blank parts are skipped, and
		// without a connection name the text starts with " > ".
		StringBuilder text = new StringBuilder(connectionName != null ? connectionName : "");
		if (databaseName != null && !databaseName.isBlank()) {
			text.append(" > ").append(databaseName);
		}
		if (collectionName != null && !collectionName.isBlank()) {
			text.append(" > ").append(collectionName);
		}
		return text.toString();
	}
}
