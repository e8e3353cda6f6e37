// Stand-in for a MongoDB server: the program connects to a real MongoDB deployment, which is not
// packaged here. This starts the in-memory mongo-java-server on this machine instead.
package stubs.mongo;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Serves an empty in-memory MongoDB on localhost, port 27017 unless another port is given as the
 * first argument, until the process is stopped. Data is lost when it stops.
 */
public final class MongoStandIn {

	private MongoStandIn() {
	}

	public static void main(String[] args) throws InterruptedException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind("localhost", port);
		InetSocketAddress address = server.getLocalAddress();
		System.out.println("MongoDB stand-in listening on " + address.getHostString() + ":" + address.getPort());
		Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow, "MongoStandIn-shutdown"));
		new CountDownLatch(1).await();
	}
}
