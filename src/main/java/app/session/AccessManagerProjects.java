package app.session;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import app.utils.connman.ConnectionSettings;
import app.utils.connman.ManagedConnectionSource;

/**
 * The Access Manager projects of the signed-in user with their connections, as last loaded.
 */
public final class AccessManagerProjects {

	static final AccessManagerProjects EMPTY = new AccessManagerProjects(List.of());

	private final List<AccessManagerProject> nodes;

	public AccessManagerProjects(List<AccessManagerProject> nodes) {
		// Copy-on-write, so iterating the tree while the user reorders it sees a consistent
		// snapshot.
		this.nodes = new CopyOnWriteArrayList<>(nodes);
	}

	public List<AccessManagerProject> getNodes() {
		return nodes;
	}

	public List<AccessManagerProject> getRootNodes() {
		return nodes;
	}

	/** The projects in the order the tree shows them. */
	public List<AccessManagerProject> getConnections() {
		return nodes;
	}

	/** Moves the project at one position to another (the user reordered them). */
	public void moveConnection(int from, int to) {
		// The target index counts after the removal: [A, B, C] with move(0, 2) gives [B, C, A].
		// Either index out of range throws IndexOutOfBoundsException.
		nodes.add(to, nodes.remove(from));
	}

	public List<ManagedConnectionSource> getDataSources() {
		return new ArrayList<>(nodes);
	}

	/** The connection with that Access Manager id. */
	public Optional<ConnectionSettings> findConnection(UUID accessManagerId) {
		// The first match in tree order wins.
		return nodes.stream().flatMap(n -> n.getChildren().stream())
				.filter(c -> Objects.equals(c.accessManagerId(), accessManagerId)).findFirst();
	}
}
