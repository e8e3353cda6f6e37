/*
 * Logs one info line with the product name and the version from PermissionChecker.
 */
package t3.eldanex.mongodb.app;

import org.pmw.tinylog.Logger;

import app.utils.PermissionChecker;

class VersionLogger {
	static void logVersion() {
		Logger.info(PermissionChecker.getProductName() + " version " + PermissionChecker.getInstance().getVersion());
	}
}
