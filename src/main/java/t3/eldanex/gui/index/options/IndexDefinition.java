package t3.eldanex.gui.index.options;

import java.util.ArrayList;
import java.util.List;

import t3.eldanex.gui.index.model.IndexOptions;
import t3.utils.connman.version.ServerVersion;
import t3.utils.document.DocumentAttribute;

/**
 * What the index dialog works on: whether it adds a new index or shows one read-only, the server
 * version (for the options it offers), the sampled field names, the index's name, and the
 * options being edited, whose changes it reports to its listeners.
 */
public class IndexDefinition {

	private final boolean newIndex;
	private final boolean readOnly;
	private final ServerVersion serverVersion;
	private final DocumentAttribute schema;
	private final String name;
	private final boolean continueDraft;
	private final boolean clustered;
	/**
	 * Starts as an empty definition until setOptions replaces it.
	 */
	private IndexOptions options = new IndexOptions();
	private final List<Runnable> changeListeners = new ArrayList<>();

	public IndexDefinition(boolean newIndex, boolean readOnly, ServerVersion serverVersion, DocumentAttribute schema, String name,
			boolean continueDraft) {
		// Definitions built through this constructor are never clustered.
		this(newIndex, readOnly, serverVersion, schema, name, continueDraft, false);
	}

	public IndexDefinition(boolean newIndex, boolean readOnly, ServerVersion serverVersion, DocumentAttribute schema, String name,
			boolean continueDraft, boolean clustered) {
		this.newIndex = newIndex;
		this.readOnly = readOnly;
		// A null version counts as 0.0. Every version check then fails, so hidden indexes are not
		// offered.
		this.serverVersion = serverVersion == null ? ServerVersion.of(0, 0) : serverVersion;
		this.schema = schema;
		this.name = name;
		this.continueDraft = continueDraft;
		this.clustered = clustered;
	}

	public boolean isNew() {
		return newIndex;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public ServerVersion getServerVersion() {
		return serverVersion;
	}

	/** Hidden indexes need a 4.4 server. */
	public boolean isHiddenSupported() {
		// A read-only definition never offers hidden indexes, whatever the server version.
		return !readOnly && serverVersion.isAtLeast(ServerVersion.of(4, 4));
	}

	public DocumentAttribute getSchema() {
		return schema;
	}

	public String getName() {
		return name;
	}

	public boolean isContinueDraft() {
		return continueDraft;
	}

	public boolean isClustered() {
		return clustered;
	}

	public IndexOptions getOptions() {
		return options;
	}

	public void setOptions(IndexOptions options) {
		this.options = options;
	}

	public void addChangeListener(Runnable listener) {
		changeListeners.add(listener);
	}

	/** Tells the listeners that an option changed. */
	public void fireOptionsChanged() {
		// The loop runs over a copy, so a listener may add listeners while it is notified.
		// List.copyOf throws a NullPointerException here if a null listener was added.
		for (Runnable listener : List.copyOf(changeListeners)) {
			listener.run();
		}
	}
}
