package t3.reports.target;

import t3.schema.Namespace;

/**
 * A report to open in a documents tab: the documents of a collection or view that match a filter,
 * for example those the schema explorer counts for one type of a field.
 */
public class ViewTarget {

	private final Namespace namespace;
	/**
	 * Its text is used as the filter JSON; null means all documents.
	 */
	private final Object filter;

	/**
	 * @param filter the filter as a BSON document (or any value whose text is the filter JSON);
	 *        null for all documents
	 */
	public ViewTarget(Namespace namespace, Object filter) {
		this.namespace = namespace;
		this.filter = filter;
	}

	public Namespace getNamespace() {
		return namespace;
	}

	public String getDatabaseName() {
		// Fails with a NullPointerException when the namespace is null.
		return namespace.getDatabaseName();
	}

	public String getCollectionName() {
		return namespace.getCollectionName();
	}

	public Object getFilter() {
		return filter;
	}

	@Override
	public String toString() {
		// E.g. "shop.orders" alone, or "shop.orders" followed by a space and the filter's text.
		return namespace + (filter == null ? "" : " " + filter);
	}
}
