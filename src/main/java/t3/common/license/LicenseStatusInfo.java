package t3.common.license;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Locale;

/**
 * Whether a licence can be used now, with the line the licence displays say about it.
 */
public final class LicenseStatusInfo {

	/** How long before its expiry a renewable licence asks to be renewed. */
	static final int RENEWAL_WINDOW_DAYS = 30;

	private enum State { VALID, RENEWAL_DUE, EXPIRED, UNAVAILABLE }

	/**
	 * Day, full English month name and four-digit year, in the machine's default zone. The day
	 * shown can therefore differ from the day in UTC.
	 */
	private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.ENGLISH) //$NON-NLS-1$
			.withZone(ZoneId.systemDefault());

	private final State state;
	private final String title;

	private LicenseStatusInfo(State state, String title) {
		this.state = state;
		this.title = title;
	}

	/** No licence, or one whose details cannot be read. */
	public static LicenseStatusInfo unavailable() {
		return new LicenseStatusInfo(State.UNAVAILABLE, "No license available"); //$NON-NLS-1$
	}

	/** A licence in force, described by the given text. */
	public static LicenseStatusInfo withInfo(String info) {
		// Always VALID, whatever the text says.
		return new LicenseStatusInfo(State.VALID, info);
	}

	/**
	 * The status of a licence that ends at the given instant: expired once it has passed, due for
	 * renewal in the last {@value #RENEWAL_WINDOW_DAYS} days of a renewable licence.
	 */
	public static LicenseStatusInfo forExpiry(Instant expiry, boolean renewable) {
		if (expiry == null) {
			return unavailable();
		}
		// Now is read once so that both comparisons use the same instant.
		Instant now = Instant.now();
		String date = DATE_FORMAT.format(expiry);
		// An expiry equal to now is not yet expired.
		if (expiry.isBefore(now)) {
			return new LicenseStatusInfo(State.EXPIRED, "Expired on " + date); //$NON-NLS-1$
		}
		// The window is 30 × 24 hours from now. A renewable licence ending in 29 days is due,
		// while one ending in 31 days is valid.
		if (renewable && expiry.isBefore(now.plus(RENEWAL_WINDOW_DAYS, ChronoUnit.DAYS))) {
			return new LicenseStatusInfo(State.RENEWAL_DUE, "Expires on " + date + " - renewal due"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return new LicenseStatusInfo(State.VALID, "Valid until " + date); //$NON-NLS-1$
	}

	public String getTitle() {
		return title;
	}

	/** @return whether the licence may be used now */
	public boolean isValid() {
		// Renewal due still permits use.
		return state == State.VALID || state == State.RENEWAL_DUE;
	}

	public boolean isExpiredStatus() {
		return state == State.EXPIRED;
	}

	public boolean isRenewalDue() {
		return state == State.RENEWAL_DUE;
	}
}
