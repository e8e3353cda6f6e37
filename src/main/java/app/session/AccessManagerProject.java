package app.session;

import java.util.List;
import java.util.Objects;

import app.utils.connman.ConnectionSettings;
import app.utils.connman.ManagedConnectionSource;

/**
 * An Access Manager project with the connections the user may open from it. The project itself
 * is given as a connection entry that carries its id and name.
 */
public final class AccessManagerProject implements ManagedConnectionSource {

	private final ConnectionSettings connection;
	private final List<ConnectionSettings> children;

	public AccessManagerProject(ConnectionSettings project, List<ConnectionSettings> children) {
		this.connection = project;
		// An immutable copy: later changes to the caller's list don't show, and a null list or
		// element throws NullPointerException.
		this.children = List.copyOf(children);
	}

	/** The project: its id and name. */
	public ConnectionSettings getConnection() {
		return connection;
	}

	public List<ConnectionSettings> getChildren() {
		return children;
	}

	@Override
	public boolean matches(ConnectionSettings settings) {
		// Only the children's ids are compared; the project entry itself never matches.
		return settings != null && children.stream().anyMatch(c -> Objects.equals(c.getId(), settings.getId()));
	}
}
