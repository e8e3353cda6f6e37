package app.eldanex.gui;

import t3.common.license.LicenseEntry;

/**
 * What the window title tells about the running program: its title, licence, Access Manager
 * session, limited edition, tenant, development build (with git head) and automation support.
 */
record VersionDetails(String title, LicenseEntry license, boolean active, String sessionId, boolean robo,
		String tenantName, boolean development, String gitHead, boolean automation, int automationVersion) {
}
