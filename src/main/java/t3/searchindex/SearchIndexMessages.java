/*
 * Turns states into the first reason that blocks an action, as tool-tip text, or empty when
 * nothing blocks it.
 */
package t3.searchindex;

import java.util.Optional;

import app.vectorsearch.VectorSearchIndexEntry;

/** Why a search index cannot be added or edited, in words for tool tips; empty when it can. */
public final class SearchIndexMessages {

	private SearchIndexMessages() {
	}

	/**
	 * The conditions are checked in a fixed order and the first match wins. For example, a
	 * disconnected read-only state reports only the connect message.
	 */
	public static Optional<String> describeUnavailability(DeploymentState state) {
		if (!state.isConnected()) {
			return Optional.of("Connect to the server to add search indexes");
		}
		if (state.isReadOnly()) {
			return Optional.of("The connection is read-only");
		}
		if (state.isLoadPending()) {
			return Optional.of("Loading search indexes...");
		}
		if (!state.isSearchEnabled()) {
			return Optional.of("Search indexes are not available on this deployment");
		}
		if (state.isIndexBeingCreated()) {
			return Optional.of("An index is being created");
		}
		return Optional.empty();
	}

	/**
	 * Read-only is checked before the index is inspected, so the index status is never read in
	 * that case.
	 */
	public static Optional<String> describeEditUnavailability(VectorSearchIndexEntry index, boolean readOnly) {
		if (readOnly) {
			return Optional.of("The connection is read-only");
		}
		IndexStatus status = index.getStatus();
		// An index that is deleting and one that no longer exists both get the same message.
		if (status == IndexStatus.DELETING || status == IndexStatus.DOES_NOT_EXIST) {
			return Optional.of("The index is being deleted");
		}
		if (!index.hasLatestDefinition()) {
			return Optional.of("The index has no definition to edit");
		}
		return Optional.empty();
	}
}
