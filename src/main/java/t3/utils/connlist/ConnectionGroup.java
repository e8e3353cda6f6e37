package t3.utils.connlist;

import java.util.List;

import app.utils.connman.Connection2;

/**
 * Plain holder of a connection, a label, a key and an item list, kept as given.
 */
public class ConnectionGroup {
	Connection2 connection;
	String label;
	String key;
	List items;

	public ConnectionGroup(Connection2 connection, String label, String key, List items) {
		this.connection = connection;
		this.label = label;
		this.key = key;
		this.items = items;
	}

	public Connection2 getConnection() {
		return connection;
	}

	public String getLabel() {
		return label;
	}

	public String getKey() {
		return key;
	}

	public List getItems() {
		return items;
	}
}
