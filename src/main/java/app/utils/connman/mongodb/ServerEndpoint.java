/*
 * Adapts a driver ServerAddress to HostPort, reading host and port straight from it, and keeps a
 * MongoClientBuilder reference beside it.
 */
package app.utils.connman.mongodb;

import com.mongodb.ServerAddress;

import t3.utils.net.HostPort;

class ServerEndpoint implements HostPort {
    final ServerAddress address;
    final MongoClientBuilder factory;

    ServerEndpoint(MongoClientBuilder factory, ServerAddress address) {
        this.factory = factory;
        this.address = address;
    }

    @Override
    public String getHost() {
        return this.address.getHost();
    }

    @Override
    public int getPort() {
        return this.address.getPort();
    }
}
