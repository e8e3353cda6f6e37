package t3.utils.sync;

/**
 * A source and a target document (or their _id values) to be synchronised, and whether the user
 * selected the pair.
 */
public final class SyncPair {

	public final Object sourceDocument;
	public final Object targetDocument;
	/**
	 * A new pair starts selected. Only this field can change after construction; both documents
	 * are fixed.
	 */
	public boolean selected = true;

	public SyncPair(Object sourceDocument, Object targetDocument) {
		this.sourceDocument = sourceDocument;
		this.targetDocument = targetDocument;
	}

	@Override
	public String toString() {
		return sourceDocument + " <-> " + targetDocument;
	}
}
