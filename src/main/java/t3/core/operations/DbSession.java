package t3.core.operations;

/**
 * What a confirmation of a write offers and the user chose: whether the documents may be written
 * at all (writable connection, allowed by the access rules, local access), and whether the write is
 * added to the collection history.
 */
public class DbSession {

	/**
	 * Writing is permitted until a setter says otherwise; history stays off until recordable and
	 * checked are set.
	 */
	private boolean local = true;
	private boolean allowed = true;
	private boolean enabled = true;
	private boolean collectionKnown;
	private boolean recordable;
	/**
	 * OperationRunner reads only this, so a checked choice records even when hasHistoryOption is
	 * false.
	 */
	private boolean historyChecked;

	public void setLocal(boolean local) {
		this.local = local;
	}

	public boolean isLocal() {
		return local;
	}

	public void setAllowed(boolean allowed) {
		this.allowed = allowed;
	}

	public boolean isAllowed() {
		return allowed;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setCollectionKnown(boolean collectionKnown) {
		this.collectionKnown = collectionKnown;
	}

	public boolean isCollectionKnown() {
		return collectionKnown;
	}

	/** Whether writes of this kind are recorded in the collection history. */
	public void setRecordable(boolean recordable) {
		this.recordable = recordable;
	}

	public boolean isRecordable() {
		return recordable;
	}

	/** Whether the write is added to the collection history. */
	public void setChecked(boolean checked) {
		this.historyChecked = checked;
	}

	public boolean isHistoryChecked() {
		return historyChecked;
	}

	/** Whether the confirmation offers the history choice: the collection history is on. */
	public boolean hasHistoryOption() {
		// The choice is offered only when enabled and recordable are both set; local and allowed
		// take no part.
		return enabled && recordable;
	}
}
