/*
 * Holds one connection entry's name, label, enabled and hidden flags and id, copied once from a
 * builder's fields into final fields and afterwards only read through the getters.
 */
package app.session;

/**
 * One entry of a managed connection profile, as built by {@link ProfileBuilder}.
 */
public final class ConnectionDetails {

	private final String name;
	private final String label;
	private final boolean enabled;
	private final boolean hidden;
	private final String id;

	/**
	 * Package-private, so only code in app.session can create an entry; the builder's fields are
	 * read directly.
	 */
	ConnectionDetails(ProfileBuilder builder) {
		this.name = builder.name;
		this.label = builder.label;
		this.enabled = builder.enabled;
		this.hidden = builder.hidden;
		this.id = builder.id;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isHidden() {
		return hidden;
	}

	public String getId() {
		return id;
	}
}
