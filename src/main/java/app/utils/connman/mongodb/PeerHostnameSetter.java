package app.utils.connman.mongodb;

import java.io.IOException;

/**
 * Lets a wrapped socket receive the logical hostname that TunnelSocket passes to it before
 * connecting.
 */
interface PeerHostnameSetter {
    void setHostname(String hostname) throws IOException;
}
