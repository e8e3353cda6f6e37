package t3.eldanex.gui.saved;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.widgets.Shell;

import app.queries.tree.QueryContent;
import t3.share.QueryType;
import t3.share.ShareResource;
import t3.utils.gui.icons.IconKey;

/**
 * A saved item of the user's queries ("bookmarks"): a find query, an aggregation, an IntelliShell
 * script, or a folder of them. It has an id, the folder it is in, a name and its text, and is
 * kept by the {@link BookmarkStore}.
 */
public abstract class QueryContext implements ShareResource, QueryContent {

	private UUID id = UUID.randomUUID();
	private UUID parentId;
	private String name;
	private String text = "";
	private Instant created = Instant.now();
	/**
	 * A new item counts as modified when it is created.
	 */
	private Instant modified = created;
	private boolean deleted;

	protected QueryContext(String name, String text) {
		this.name = name;
		this.text = text == null ? "" : text;
	}

	/** The kind of item in words ("query", "aggregation", ...), for titles and messages. */
	public abstract String getTypeName();

	public abstract IconKey getIcon();

	/** The key the item's kind is stored under. */
	protected abstract String getStoredType();

	/** Whether the item opens as a query on a collection or as a script. */
	public QueryType getQueryType() {
		return QueryType.QUERY;
	}

	/** The help page of the dialogs that open the item. */
	public String getHelpContext() {
		return "saved-queries";
	}

	/** The window to open the item's dialogs over; null for the main window. */
	public Shell getParentWindow() {
		return null;
	}

	public UUID getId() {
		return id;
	}

	/** The folder the item is in; null for the top level. */
	public UUID getParentId() {
		return parentId;
	}

	public void setParentId(UUID parentId) {
		this.parentId = parentId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
		// A rename or a new text moves the modified time to now.
		modified = Instant.now();
	}

	/** The query, pipeline or script. */
	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text == null ? "" : text;
		modified = Instant.now();
	}

	public Instant getCreated() {
		return created;
	}

	protected void setCreated(Instant created) {
		this.created = created;
		// Modified is reset with it, so both times are equal until the item changes.
		this.modified = created;
	}

	public Instant getModified() {
		return modified;
	}

	public boolean isFolder() {
		return false;
	}

	@Override
	public String getShareName() {
		return name;
	}

	/** The stored form: the kind, the common fields and those of the kind. */
	Map<String, Object> toMap() {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("type", getStoredType());
		map.put("id", id.toString());
		map.put("parentId", parentId == null ? null : parentId.toString());
		map.put("name", name);
		map.put("text", text);
		// Times are stored as epoch milliseconds.
		map.put("created", created.toEpochMilli());
		map.put("modified", modified.toEpochMilli());
		writeFields(map);
		return map;
	}

	/** Reads the common fields back from the stored form. */
	void readMap(Map<String, Object> map) {
		// A map without an id throws here; readSettings gives such entries an id first.
		id = UUID.fromString((String) map.get("id"));
		Object parent = map.get("parentId");
		parentId = parent == null ? null : UUID.fromString(parent.toString());
		name = (String) map.get("name");
		text = map.get("text") == null ? "" : (String) map.get("text");
		// Gson reads numbers as Double, hence the cast to Number. A missing time becomes the
		// epoch.
		created = Instant.ofEpochMilli(((Number) map.getOrDefault("created", 0L)).longValue());
		modified = Instant.ofEpochMilli(((Number) map.getOrDefault("modified", 0L)).longValue());
		readFields(map);
	}

	/** Whether the item was deleted in the desktop edition's bookmark file it was read from. */
	public boolean isDeleted() {
		return deleted;
	}

	/**
	 * Reads an entry of the desktop edition's bookmark files (the stored form of the item, with its
	 * "deleted" mark) into the item; an entry without an id gets a new one, and changed is set.
	 */
	protected static <T extends QueryContext> T readSettings(T item, Map<String, Object> entry, AtomicBoolean changed) {
		// Copied so that the added id does not change the caller's entry.
		Map<String, Object> map = new LinkedHashMap<>(entry);
		if (map.get("id") == null) {
			map.put("id", UUID.randomUUID().toString());
			changed.set(true);
		}
		item.readMap(map);
		((QueryContext) item).deleted = Boolean.TRUE.equals(map.get("deleted"));
		return item;
	}

	/** The fields of the kind, for the stored form. */
	protected void writeFields(Map<String, Object> map) {
	}

	/**
	 * readMap calls this last, after the common fields are set.
	 */
	protected void readFields(Map<String, Object> map) {
	}

	@Override
	public String toString() {
		return name;
	}
}
