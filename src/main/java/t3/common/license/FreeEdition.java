/*
 * Wraps a stored account licence whose token grants the Free edition, so every edition query
 * answers Free, while the holder name and expiry still come from the stored licence.
 */
package t3.common.license;

import java.util.EnumSet;

import app.utils.Edition;

/**
 * An account that chose the Free edition.
 */
public class FreeEdition implements LicenseEntry {

	private final StoredLicense license;

	public FreeEdition(StoredLicense license) {
		this.license = license;
	}

	@Override
	public String getName() {
		return license.getHolder();
	}

	@Override
	public String getDisplayName() {
		return Edition.FREE.getFullAppName();
	}

	@Override
	public String getDisplayInfoString() {
		return getStatus().getTitle();
	}

	@Override
	public <T> T accept(LicenseVisitor<T> visitor) {
		return visitor.visit(this);
	}

	@Override
	public EnumSet<Edition> getEditions() {
		return EnumSet.of(Edition.FREE);
	}

	@Override
	public String toCrashReportEditionFieldText() {
		return Edition.FREE.displayString();
	}

	@Override
	public LicenseStatusInfo getStatus() {
		// Passes false for renewable, so the status is never renewal due: it is only valid,
		// expired, or unavailable when the token names no expiry.
		return LicenseStatusInfo.forExpiry(license.getExpiry(), false);
	}
}
