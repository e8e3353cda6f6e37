package t3.utils.tenant;

import org.apache.commons.lang3.StringUtils;

/**
 * The tenant an installation is set up for, shown in the title as "... for &lt;tenant&gt;". An
 * organisation's administrator names it as a system property in the launcher's options file,
 * {@code -Dpolicy.tenantName=...}; without it there is no tenant.
 */
public final class TenantInfo {

	private TenantInfo() {
	}

	/** The tenant's name, or null when the installation has none. */
	public static String getActiveTenantName() {
		// Surrounding spaces are dropped; an unset, empty or blank property gives null.
		return StringUtils.trimToNull(System.getProperty("policy.tenantName"));
	}
}
