package t3.utils.connman.id;

import java.util.TreeSet;

import app.utils.connman.ConnectionSettings;

/**
 * A key for what a MongoDB connection points at: scheme, user and authentication database, and
 * the servers (sorted) or the SRV host. Two connections with the same key reach the same data as
 * the same user.
 */
public final class ConnectionIdFactory {

	private ConnectionIdFactory() {
	}

	public static String createId(ConnectionSettings settings) {
		StringBuilder id = new StringBuilder(settings.isSrv() ? "mongodb+srv://" : "mongodb://");
		if (settings.hasUser()) {
			// Only the user name goes into the key, never the password.
			id.append(settings.getUserName()).append('@');
		}
		if (settings.isSrv()) {
			id.append(settings.getSrvServer());
		} else {
			// Sorted, so "b:1,a:1" and "a:1,b:1" give the same key, and duplicate addresses
			// collapse into one.
			id.append(String.join(",", new TreeSet<String>(settings.getServerAddresses())));
		}
		id.append('/').append(settings.getAuthDatabase());
		return id.toString();
	}
}
