/*
 * Immutable holder for a refresh setup: an enabled flag, an interval and a retry count, all set at
 * construction without any checks.
 */
package t3.common.license;

import java.time.Duration;

public class RefreshSettings {
	
	private final boolean enabled;
	private final Duration interval;
	private final int retries;
	
	public RefreshSettings(boolean enabled, Duration interval, int retries) {
		this.enabled = enabled;
		this.interval = interval;
		this.retries = retries;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public int getRetries() {
		return retries;
	}

	public Duration getInterval() {
		return interval;
	}

}
