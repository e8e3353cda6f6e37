package app.utils;

import t3.history.model.HistoryEntry;

/**
 * A view that writes to a connection's collections and describes where its writes go for the
 * collection history.
 */
public interface HistoryEntryProvider {

	/**
	 * Builds an entry describing where this view's writes go.
	 */
	HistoryEntry buildHistoryEntry();
}
