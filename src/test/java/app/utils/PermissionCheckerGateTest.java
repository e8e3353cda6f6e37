package app.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import t3.common.license.LicenseEntry;

/**
 * The licence gate on a fresh installation: nothing stored, no licence file.
 */
class PermissionCheckerGateTest {

	@TempDir
	static Path home;
	private static String realHome;

	@BeforeAll
	static void freshInstallation() {
		realHome = System.getProperty("user.home");
		System.setProperty("user.home", home.toString());
		PermissionChecker.clearLicense();
	}

	@AfterAll
	static void restoreHome() {
		System.setProperty("user.home", realHome);
		PermissionChecker.clearLicense();
	}

	@Test
	void withNoLicenceLicensedFeaturesAreRefused() {
		LicenseEntry license = PermissionChecker.getLicenseInfo();
		assertTrue(license.isNone());
		assertTrue(ActivationPolicy.shouldActivate(license.isTrial(), license.isActivated(),
				!PermissionChecker.getEdition().getStatus().isValid(), license.isNone()));

		assertFalse(PermissionChecker.hasFeature(Feature.SQL_QUERY));
		assertFalse(PermissionChecker.isEnabled(Feature.AGGREGATION_EDITOR));
		assertFalse(PermissionChecker.isAllowed(null, Feature.DATA_MASKING));
		assertFalse(PermissionChecker.isLicenseActive());
		assertTrue(PermissionChecker.hasFeature(Feature.COLLECTION_TAB), "the Free edition's features stay available");
	}
}
