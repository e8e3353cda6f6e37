package t3.common.license.trial;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.EnumSet;

import app.utils.Edition;
import t3.common.license.LicenseEntry;
import t3.common.license.LicenseStatusInfo;
import t3.common.license.LicenseVisitor;
import t3.common.license.StoredLicense;
import t3.utils.time.TimeUtils;

/**
 * A full product trial granted to an account by the licence server. It ends after its last day
 * has passed everywhere (see {@link TimeUtils#isBeforeToday(LocalDate)}).
 */
public class TrialEdition implements LicenseEntry {

	private final StoredLicense license;

	public TrialEdition(StoredLicense license) {
		this.license = license;
	}

	/** The last day of the trial. */
	public LocalDate getExpiryDate() {
		// The UTC date of the expiry instant, so the last day is the same whatever the local zone.
		return license.getExpiry().atOffset(ZoneOffset.UTC).toLocalDate();
	}

	/** Days left in the trial, 0 once it has ended. */
	public int getTrialDays() {
		// Counts whole days from today in the default zone to the last day: with the last day
		// three days ahead this is 3, on the last day itself 0.
		long days = ChronoUnit.DAYS.between(LocalDate.now(), getExpiryDate());
		// Negative counts after the end are held at 0.
		return (int) Math.max(0, days);
	}

	@Override
	public String getName() {
		return license.getHolder();
	}

	@Override
	public String getDisplayName() {
		return getEdition().getFullAppName() + " trial"; //$NON-NLS-1$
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
		return getEdition().displayString() + " (trial)"; //$NON-NLS-1$
	}

	@Override
	public LicenseStatusInfo getStatus() {
		// Expired only once the last day is before today; on the last day the status still shows
		// the end date.
		if (TimeUtils.isBeforeToday(getExpiryDate())) {
			return LicenseStatusInfo.forExpiry(license.getExpiry(), false);
		}
		return LicenseStatusInfo.withInfo("Trial ends on " + getExpiryDate()); //$NON-NLS-1$
	}

	@Override
	public boolean isTrial() {
		return true;
	}

	@Override
	public boolean isPurchasable() {
		return true;
	}
}
