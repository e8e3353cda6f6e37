/*
 * Functional interface whose one method returns a raw list of servers.
 */
package app.utils.connman.mongodb;

import java.util.List;

@FunctionalInterface
public interface ServerSupplier {
    List getServers();
}
