/*
 * Builds the one-line version text. versionString gathers product, license, session, tenant, debug
 * and accessibility values into a VersionDetails, and formatVersion appends their parts in a fixed
 * order. The git HEAD file is read only in debug mode.
 */
package app.eldanex.gui;

import java.io.File;
import java.io.IOException;
import java.util.Objects;
import java.util.function.Supplier;

import org.apache.commons.io.FileUtils;

import t3.common.license.LicenseEntry;
import app.utils.FeatureFlag;
import app.utils.PermissionChecker;
import t3.utils.accessibility.AccessibilityUtil;
import t3.utils.tenant.TenantInfo;

/**
 * Version information.
 *
 */
public final class VersionInfo {
	private VersionInfo() {
		
	}
	
    /**
     * Returns version as a string.
     */
    public static String versionString() {
    	// Debug mode both marks the build as development and allows the git HEAD to be read.
    	boolean accessGranted = PermissionChecker.isDebugMode();
        return formatVersion(
			new VersionDetails(
			        PermissionChecker.getProductName(), 
			        PermissionChecker.getLicense(), 
			        app.session.AccessManager.getInstance().isActive(), 
			        app.session.AccessManager.getInstance().getSessionId(), 
			        FeatureFlag.ROBO.isEnabled(),
			        TenantInfo.getActiveTenantName(), 
			        accessGranted, 
			        readGitHead(accessGranted, VersionInfo::readGitHeadFile),
			        FeatureFlag.AUTOMATION_ACCESSIBILITY.isEnabled(),
			        AccessibilityUtil.getVersion()));
    }
    
	/**
	 * When reading is not allowed the reader is never called and may be null; otherwise a null
	 * reader throws NullPointerException.
	 */
	static String readGitHead(boolean readAllowed, Supplier<String> gitHeadReader) {
		if (!readAllowed) { return null; }
		return Objects.requireNonNull(gitHeadReader, "gitHeadReader").get();
	}

	/**
	 * Parts are appended in this order: title, " for" plus the session id when the session is
	 * active and has an id, edition and tenant, trial note, development marker, automation
	 * version. For example, title T with a non-trial license whose edition text is E, no session,
	 * robo off, no tenant and no debug or automation gives "T E for MongoDB". The license must not
	 * be null, since the edition and trial steps call it.
	 */
	public static String formatVersion(VersionDetails versionDetails) {
		StringBuilder builder = new StringBuilder(versionDetails.title());
		if (versionDetails.active() 
		    && versionDetails.sessionId() != null) {
		    builder.append(" for ").append(versionDetails.sessionId());
		}
		appendEdition(versionDetails.license(), versionDetails.robo(), versionDetails.tenantName(),
		        builder);
		appendTrial(versionDetails.license(), builder);
		appendDevelopment(versionDetails.development(), versionDetails.gitHead(), builder);
		appendAutomation(versionDetails.automation(), versionDetails.automationVersion(), builder);
		return builder.toString();
	}
	
	private static String readGitHeadFile() {
		// The path is relative to the working directory. An unreadable file gives null, which
		// leaves the head out of the development marker, and a failed read gives <unknown>.
		final var gitHeadFile = new File("../.git/HEAD");
		if (!gitHeadFile.canRead()) return null;
		try {
			return FileUtils.readFileToString(gitHeadFile, "UTF-8").trim();
		} catch (IOException e) {
			return "<unknown>";
		}
	}

	private static void appendAutomation(boolean enabled, int accessibilityVersion,
			StringBuilder builder) {
		if (!enabled) return;
		builder.append(" Automation v").append(accessibilityVersion);
	}

	private static void appendDevelopment(boolean development, String gitHead,
	        StringBuilder builder) {
		if (!development) return;
		builder.append(" [development");
		if (gitHead != null) { builder.append(", ").append(gitHead); }
		builder.append("]");
	}

	private static void appendTrial(LicenseEntry licenseEntry, StringBuilder builder) {
		if (!licenseEntry.isTrial()) return;
		builder.append(" - Full product trial");
	}

	/**
	 * The robo flag leaves out both the edition and the " for" tenant part. Trial licenses and
	 * licenses that hide their edition still get the tenant part, with MongoDB used when no tenant
	 * is active.
	 */
	private static void appendEdition(LicenseEntry licenseEntry, boolean omitEdition,
	        String activeTenantName, StringBuilder builder) {
		if (omitEdition) return;
		if (!licenseEntry.isTrial() && !licenseEntry.hidesEdition()) {
		    builder.append(" ").append(licenseEntry.getEdition().displayString());
		}
		builder.append(" for ").append(activeTenantName != null ? activeTenantName : "MongoDB");
	}
}
