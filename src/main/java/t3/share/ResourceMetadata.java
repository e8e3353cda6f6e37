package t3.share;

import java.time.Instant;

/**
 * What is known of a resource apart from its content: its id, the folder it is in (parentId), its
 * name and owner, whether it is a folder, hidden or read-only, and its status.
 */
public class ResourceMetadata {

	private String id;
	private String parentId;
	private String name;
	private String ownerId;
	private boolean folder;
	private boolean hidden;
	private String readOnlyBy;
	/**
	 * 0 until set; the value is not checked here.
	 */
	private int statusCode;
	private Instant modified;

	/**
	 * Leaves every field unset (null, false, 0) until the setters fill it.
	 */
	public ResourceMetadata() {
	}

	/**
	 * hidden, readOnlyBy, statusCode and modified stay unset. id, ownerId and folder have no
	 * setters, so they cannot change after construction.
	 */
	public ResourceMetadata(String id, String parentId, String name, String ownerId, boolean folder) {
		this.id = id;
		this.parentId = parentId;
		this.name = name;
		this.ownerId = ownerId;
		this.folder = folder;
	}

	public String getId() {
		return id;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public boolean isFolder() {
		return folder;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	/** Who set the resource read-only, or null when everyone may change it. */
	public String getReadOnlyBy() {
		return readOnlyBy;
	}

	public void setReadOnlyBy(String readOnlyBy) {
		this.readOnlyBy = readOnlyBy;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public Instant getModified() {
		return modified;
	}

	public void setModified(Instant modified) {
		this.modified = modified;
	}
}
