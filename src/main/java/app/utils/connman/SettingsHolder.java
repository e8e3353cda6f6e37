package app.utils.connman;

import java.util.UUID;

import org.pmw.tinylog.Logger;

/**
 * Collects the stored values of one connection-list entry while it is read, then upgrades what
 * older format versions stored (see {@link #upgrade()}) and hands out the descriptor.
 */
public class SettingsHolder {

	private final SettingsContainer parent;
	private final String name;
	private final ConnectionDescriptor descriptor = new ConnectionDescriptor();

	/** The format version the entry was stored with. */
	protected int version;

	public SettingsHolder(final SettingsContainer parent, final String name) {
		this.parent = parent;
		this.name = name;
	}

	public ConnectionDescriptor getDescriptor() {
		return descriptor;
	}

	public ConnectionDescriptor getSettings() {
		return getDescriptor();
	}

	/**
	 * The entry keeps the id it was stored under. An entry from an older format is saved again in
	 * the current one.
	 */
	public void upgrade() {
		if (name != null && !name.isEmpty()) {
			try {
				// The entry name is its id. A name that is not a UUID leaves the descriptor's id
				// as it is and marks the entry for saving. A null or empty name does neither.
				getDescriptor().setId(UUID.fromString(name));
			} catch (IllegalArgumentException e) {
				Logger.warn("Stored connection entry has no valid id ({}); it gets a new one", name);
				getDescriptor().setNeedsSave(true);
			}
		}
		// The version is 0 unless it was read. So an entry without a stored version counts as
		// older whenever the container's version is above 0.
		if (version < parent.getVersion()) {
			getDescriptor().setNeedsSave(true);
		}
	}
}
