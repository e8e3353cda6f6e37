package t3.utils.ssh;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;

/**
 * A forward from a port on this machine's loopback address, through an SSH server, to a host and
 * port that the SSH server reaches. Closing it stops the forward; closing twice does nothing.
 */
public interface SshTunnel extends Closeable {

	/**
	 * Where a client connects to use the forward.
	 */
	InetAddress getLocalAddress();

	/**
	 * DEFAULT returns -1: nothing listens.
	 */
	int getLocalPort();

	@Override
	void close() throws IOException;
}
