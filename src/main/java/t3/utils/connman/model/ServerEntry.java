package t3.utils.connman.model;

import t3.utils.net.HostPort;
import java.util.Comparator;
import java.util.Objects;

import com.mongodb.ServerAddress;

import org.apache.commons.lang3.StringUtils;

/**
 * One MongoDB server of a connection: host and port, written as "host:port".
 */
public class ServerEntry implements Comparable<ServerEntry>, HostPort {

	public static final int DEFAULT_PORT = 27017;

	/**
	 * Hosts are compared without regard to case and then by port, in line with equals.
	 */
	private static final Comparator<ServerEntry> ORDER = Comparator
			.comparing(ServerEntry::getHost, Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER))
			.thenComparingInt(ServerEntry::getPort);

	private final String host;
	private final int port;

	/** An empty entry: no host. */
	public ServerEntry() {
		this("", DEFAULT_PORT);
	}

	public ServerEntry(String host, int port) {
		// A null host is stored as "", so isEmpty, equals and hashCode never see null.
		this.host = host == null ? "" : host.trim();
		this.port = port;
	}

	/** Parses "host", "host:port" or "[ipv6]:port"; see parse. */
	public ServerEntry(String hostAndPort) {
		this(hostOf(hostAndPort), portOf(hostAndPort));
	}

	/**
	 * "host:port" or a bare "host" (port 27017). An IPv6 address goes in brackets when it has a
	 * port. A port that is not a number throws NumberFormatException.
	 */
	public static ServerEntry parse(String hostAndPort) {
		return new ServerEntry(hostAndPort);
	}

	private static String hostOf(String text) {
		String s = StringUtils.trimToEmpty(text);
		if (s.startsWith("[")) {
			int end = s.indexOf(']');
			// An unclosed bracket takes everything after "[" as the host: "[::1" gives "::1".
			return end < 0 ? s.substring(1) : s.substring(1, end);
		}
		int colon = s.indexOf(':');
		// More than one colon without brackets: a bare IPv6 address.
		if (colon < 0 || s.indexOf(':', colon + 1) >= 0) {
			return s;
		}
		// "db1:27018" gives "db1".
		return s.substring(0, colon);
	}

	private static int portOf(String text) {
		String s = StringUtils.trimToEmpty(text);
		String rest;
		if (s.startsWith("[")) {
			int end = s.indexOf(']');
			// "[::1]:27018" leaves ":27018"; an unclosed bracket leaves nothing, so the default
			// port is used.
			rest = end < 0 ? "" : s.substring(end + 1);
		} else {
			int colon = s.indexOf(':');
			// With no colon, or with more than one and no brackets, the port is the default.
			rest = colon < 0 || s.indexOf(':', colon + 1) >= 0 ? "" : s.substring(colon);
		}
		// "host:" with nothing after the colon keeps 27017, and "host:abc" throws
		// NumberFormatException.
		if (rest.startsWith(":") && rest.length() > 1) {
			return Integer.parseInt(rest.substring(1).trim());
		}
		return DEFAULT_PORT;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public boolean isEmpty() {
		return host.isEmpty();
	}

	/** "host:port", with brackets around an IPv6 address. */
	public String getAddress() {
		// Host "::1" with port 27017 gives "[::1]:27017", which the String constructor reads back
		// unchanged.
		return (host.indexOf(':') >= 0 ? "[" + host + "]" : host) + ":" + port;
	}

	public String getDisplayName() {
		return getAddress();
	}

	/**
	 * An entry names its own server only; whether a tunnel is used is a setting of the connection.
	 */
	public boolean requiresSshTunnel() {
		return false;
	}

	public ServerAddress toServerAddress() {
		return new ServerAddress(host, port);
	}

	@Override
	public int compareTo(ServerEntry o) {
		return ORDER.compare(this, o);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ServerEntry e && e.port == port && e.host.equalsIgnoreCase(host);
	}

	@Override
	public int hashCode() {
		return Objects.hash(host.toLowerCase(), port);
	}

	@Override
	public String toString() {
		return getAddress();
	}
}
