package t3.common.license;

import java.time.Clock;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.EnumSet;

import app.utils.Edition;

/**
 * A bought licence of an account, as the licence server issued it.
 */
public class LicenseEdition implements LicenseEntry {

	private final StoredLicense license;

	public LicenseEdition(StoredLicense license) {
		this.license = license;
	}

	@Override
	public String getName() {
		return license.getHolder();
	}

	@Override
	public String getDisplayName() {
		// The highest edition granted, here the one the token names.
		return getEdition().getFullAppName();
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
		return EnumSet.of(license.getEdition());
	}

	@Override
	public String toCrashReportEditionFieldText() {
		return getEdition().displayString();
	}

	@Override
	public LicenseStatusInfo getStatus() {
		return LicenseStatusInfo.forExpiry(license.getExpiry(), isRenewable());
	}

	@Override
	public boolean isLimited() {
		// True only when the claim reads "true", in any case; a missing claim is false.
		return license.hasFlag("limited"); //$NON-NLS-1$
	}

	public boolean isRenewable() {
		return license.hasFlag("renewable"); //$NON-NLS-1$
	}

	/**
	 * Days from today (by the given clock) to the last day of the licence: 0 on that day,
	 * negative once it has passed.
	 */
	public int daysUntilExpiry(Clock clock) {
		// Precondition: the token names an expiry. Validated tokens always do. The day is taken in
		// the clock's zone, so an expiry at 23:30 UTC falls on the next day at UTC+2.
		LocalDate lastDay = license.getExpiry().atZone(clock.getZone()).toLocalDate();
		// Whole days: today the 3rd and last day the 5th gives 2.
		return (int) ChronoUnit.DAYS.between(LocalDate.now(clock), lastDay);
	}
}
