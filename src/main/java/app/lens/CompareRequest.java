package app.lens;

import t3.datacompare.model.CompareRowBase;

/**
 * One comparison of Data Compare and Sync to save on the remote server: its two sides and its
 * settings (match fields, compared fields, how values count as equal).
 */
public record CompareRequest(CollectionEndpoint source, CollectionEndpoint target, CompareRowBase compareSettings) {

	/** The request for a comparison row, its sides read from the row. */
	public static CompareRequest of(CompareRowBase row) {
		// A side missing on the row gives a null endpoint, not an exception.
		return new CompareRequest(endpoint(row.getSource()), endpoint(row.getTarget()), row);
	}

	private static CollectionEndpoint endpoint(t3.datacompare.model.CompareSide side) {
		// The projection is always null here; only the filter is carried, as JSON text.
		return side == null ? null
				: new CollectionEndpoint(side.getId(), side.getDatabaseName(), side.getCollectionName(),
						side.getFilter() == null ? null : side.getFilter().toJson(), null);
	}
}
