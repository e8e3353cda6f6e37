package app.session;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import app.utils.connman.ConnectionSettings;
import app.utils.connman.DataSource;

/**
 * The Access Manager projects of the signed-in user with their connections, as last loaded.
 */
public final class ConnectionTree {

	static final ConnectionTree EMPTY = new ConnectionTree(List.of());

	private final List<ConnectionNode> nodes;

	public ConnectionTree(List<ConnectionNode> nodes) {
		this.nodes = List.copyOf(nodes);
	}

	public List<ConnectionNode> getNodes() {
		return nodes;
	}

	public List<ConnectionNode> getRootNodes() {
		return nodes;
	}

	public List<DataSource> getDataSources() {
		return new ArrayList<>(nodes);
	}

	/** The connection with that Access Manager id. */
	public Optional<ConnectionSettings> findConnection(UUID accessManagerId) {
		return nodes.stream().flatMap(n -> n.getChildren().stream())
				.filter(c -> Objects.equals(c.accessManagerId(), accessManagerId)).findFirst();
	}
}
