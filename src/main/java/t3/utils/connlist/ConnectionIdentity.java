/*
 * Holds a connection and three strings as a value key, with equality and hash code defined over
 * all four so identities can be compared and kept in hashed collections. getDatabaseName,
 * getCollectionName and getIndexName return the label, key and scope fields.
 */
package t3.utils.connlist;

import app.utils.connman.MongoServerConnection;

public class ConnectionIdentity {
	MongoServerConnection connection;
	String label;
	String key;
	String scope;

	public ConnectionIdentity(MongoServerConnection connection, String label, String key, String scope) {
		this.connection = connection;
		this.label = label;
		this.key = key;
		this.scope = scope;
	}

	public MongoServerConnection getConnection() {
		return connection;
	}

	public String getLabel() {
		return label;
	}

	public String getKey() {
		return key;
	}

	/** The name of the item (an index) this identity stands for. */
	public String getName() {
		return scope;
	}

	public String getScope() {
		return scope;
	}

	public String getDatabaseName() {
		return label;
	}

	public String getCollectionName() {
		return key;
	}

	public String getIndexName() {
		return scope;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ConnectionIdentity)) return false;
		ConnectionIdentity that = (ConnectionIdentity)obj;

		// Connections are matched by id, not by object, so two connection objects with the same id
		// count as equal; a null connection matches only a null one.
		if (null != this.connection? (null == that.connection || !this.connection.getId().equals(that.connection.getId())) :  null != that.connection) return false;
		// Each string field follows the same rule: null matches only null, otherwise String.equals
		// decides.
		if (null != this.label? !this.label.equals(that.getLabel()) :  null != that.getLabel()) return false;
		if (null != this.key? !this.key.equals(that.getKey()) :  null != that.getKey()) return false;
		if (null != this.scope? !this.scope.equals(that.getScope()) :  null != that.getScope()) return false;
		return true;
	}

	@Override
	public int hashCode() {
		// Mixes the same four parts that equals compares, with the connection id and 0 for nulls,
		// so equal identities get equal hashes.
		int result = null != connection ? connection.getId().hashCode() : 0;
		result = 31 * result + (null != label ? label.hashCode() : 0);
		result = 31 * result + (null != key ? key.hashCode() : 0);
		result = 31 * result + (null != scope ? scope.hashCode() : 0);
		return result;
	}
}
