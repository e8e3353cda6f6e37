package t3.utils.net;

/**
 * A host name (or address) and port.
 */
public interface HostPort {

	String getHost();

	int getPort();
}
