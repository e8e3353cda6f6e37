package t3.utils.time;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

/**
 * The Class AppClock.
 */
public abstract class AppClock {

	/**
	 * While set, getNow, getNetworkNow and getToday all return it instead of a clock.
	 */
	private static Instant fixedInstant = null;

	/**
	 * Sets the fixed instant.
	 *
	 * @param fixedInstant2 the new fixed instant
	 */
	public static void setFixedInstant(Instant fixedInstant2) {
		// Null returns all three methods to the real clocks.
		fixedInstant = fixedInstant2;
	}

	/**
	 * Gets the network now, falling back to the local clock.
	 *
	 * @return the network now
	 */
	public static Instant getNetworkNow() {
		// A fixed instant short-circuits both the network and the local clock.
		if (fixedInstant != null)
			return fixedInstant;

		// A null network time, like an IOException, falls back to the local clock.
		Instant time = null;
		try {
			// One-second timeout. An IOException falls back to the local clock, but runtime
			// exceptions propagate.
			time = NtpClock.fetchNetworkTime(1000);
		} catch (IOException e1) {
			// fall back to the local clock below
		}
		if (null == time)
			time = Instant.now();
		return time;
	}

	/**
	 * Get the moment of now, unless a fixed time stamp is set, then get that.
	 *
	 * @return the now
	 */
	public static Instant getNow() {
		if (fixedInstant != null)
			return fixedInstant;
		return Instant.now();
	}

	/**
	 * Gets the today.
	 *
	 * @return the today
	 */
	public static LocalDate getToday() {
		// The fixed instant is read in the system zone, so the date can differ from the UTC date.
		if (fixedInstant != null)
			return fixedInstant.atZone(ZoneId.systemDefault()).toLocalDate();
		// Read in the system default zone, the same as the fixed branch.
		return LocalDate.now();
	}

}
