/*
 * Formats a server address as host:port for a connection URI, bracketing IPv6 literals; host ::1
 * with port 27017 gives [::1]:27017. A host that fails to parse is logged and used unchanged.
 */
package t3.utils.shell;

import com.mongodb.ServerAddress;

import inet.ipaddr.HostName;
import inet.ipaddr.IPAddress;

import org.pmw.tinylog.Logger;

public class ServerAddressFormatter {

    public static String formatServerAddress(ServerAddress serverAddress) {
        Logger.warn("Incoming params: serverAddress [" + serverAddress + "]");

        String host = serverAddress.getHost();
        try {
            HostName hostName = new HostName(host);
            if (hostName.isAddress(IPAddress.IPVersion.IPV6)) {
                host = "[" + host + "]";
            }
        } catch (Exception e) {
            Logger.error(e);
        }

        return host + ":" + serverAddress.getPort();
    }
}
