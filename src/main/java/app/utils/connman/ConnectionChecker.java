package app.utils.connman;

import org.apache.commons.lang3.StringUtils;

import t3.utils.connman.model.ServerEntry;

/**
 * Whether saved settings name a server to connect to: an SRV host, or servers with a host name and
 * a port between 1 and 65535.
 */
class ConnectionChecker {

	boolean isValid(ConnectionSettings settings) {
		if (settings.isSrv()) {
			return StringUtils.isNotBlank(settings.getSrvServer());
		}
		// allMatch is true for an empty stream, so an empty host list is checked first.
		return !settings.getHostList().isEmpty() && settings.getHostList().stream().allMatch(ConnectionChecker::isValid);
	}

	private static boolean isValid(ServerEntry server) {
		// Port 0 or 65536 fails. A null entry fails instead of throwing.
		return server != null && StringUtils.isNotBlank(server.getHost()) && server.getPort() > 0 && server.getPort() <= 65535;
	}
}
