/*
 * An immutable set of flags that can only be built through Builder, and which SearchIndexMessages
 * reads to decide whether an index can be added. The Builder defaults to connected and
 * search-enabled with every other flag false. A builder with nothing set therefore describes a
 * state in which adding is allowed.
 */
package t3.searchindex;

/** What decides whether a search index can be added to a collection right now. */
public final class DeploymentState {

	private final boolean readOnly;
	private final boolean searchEnabled;
	private final boolean connected;
	private final boolean loadPending;
	private final boolean indexBeingCreated;

	/**
	 * Copies each flag once, so changing the builder afterwards does not alter a state already
	 * built.
	 */
	private DeploymentState(Builder builder) {
		this.readOnly = builder.readOnly;
		this.searchEnabled = builder.searchEnabled;
		this.connected = builder.connected;
		this.loadPending = builder.loadPending;
		this.indexBeingCreated = builder.indexBeingCreated;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public boolean isSearchEnabled() {
		return searchEnabled;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isLoadPending() {
		return loadPending;
	}

	public boolean isIndexBeingCreated() {
		return indexBeingCreated;
	}

	public static final class Builder {
		private boolean readOnly;
		/**
		 * Defaults to true, unlike the other flags, so callers only need to set it when search is
		 * known to be unavailable.
		 */
		private boolean searchEnabled = true;
		private boolean connected = true;
		private boolean loadPending;
		private boolean indexBeingCreated;

		public Builder readOnly(boolean value) {
			readOnly = value;
			return this;
		}

		public Builder searchEnabled(boolean value) {
			searchEnabled = value;
			return this;
		}

		public Builder connected(boolean value) {
			connected = value;
			return this;
		}

		public Builder loadPending(boolean value) {
			loadPending = value;
			return this;
		}

		public Builder indexBeingCreated(boolean value) {
			indexBeingCreated = value;
			return this;
		}

		/**
		 * Can be called again after more setters, and each call returns a new, independent state.
		 */
		public DeploymentState build() {
			return new DeploymentState(this);
		}
	}
}
