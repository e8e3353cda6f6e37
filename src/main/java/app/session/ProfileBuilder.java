/*
 * Collects connection profile fields through chained setters that each return the same builder,
 * then passes the builder itself to the ConnectionDetails constructor in build; any field never
 * set stays null or false.
 */
package app.session;

/**
 * Builder for {@link ConnectionDetails}.
 */
public final class ProfileBuilder {
	/**
	 * Package-private rather than private, so code in the same package, such as the
	 * ConnectionDetails constructor given this builder, can read the fields directly.
	 */
	String name;
	String label;
	boolean enabled;
	boolean hidden;
	String id;

	public ProfileBuilder withName(String name) {
		this.name = name;
		return this;
	}

	public ProfileBuilder withLabel(String label) {
		this.label = label;
		return this;
	}

	public ProfileBuilder withEnabled(boolean enabled) {
		this.enabled = enabled;
		return this;
	}

	public ProfileBuilder withHidden(boolean hidden) {
		this.hidden = hidden;
		return this;
	}

	public ProfileBuilder withId(String id) {
		this.id = id;
		return this;
	}

	public ConnectionDetails build() {
		return new ConnectionDetails(this);
	}
}
