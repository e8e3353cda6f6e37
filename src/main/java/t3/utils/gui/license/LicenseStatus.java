package t3.utils.gui.license;

import java.util.Objects;

import app.utils.Edition;

/**
 * What the licence in force was when read: its edition (null for none), whether it is a trial and
 * whether it has expired.
 */
public final class LicenseStatus {

	private final Edition edition;
	private final boolean trial;
	private final boolean expired;

	public LicenseStatus(Edition edition, boolean trial, boolean expired) {
		this.edition = edition;
		this.trial = trial;
		this.expired = expired;
	}

	public Edition getEdition() {
		return edition;
	}

	public boolean isTrial() {
		return trial;
	}

	public boolean isExpired() {
		return expired;
	}

	@Override
	public boolean equals(Object obj) {
		// Equal when all three fields match. The edition is compared with ==, which also covers
		// two null editions.
		return obj instanceof LicenseStatus other && edition == other.edition && trial == other.trial && expired == other.expired;
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields as equals, so equal statuses hash alike. A null edition is
		// allowed.
		return Objects.hash(edition, trial, expired);
	}

	@Override
	public String toString() {
		// With no edition, a trial and an expired licence, the text is "none trial (expired)".
		return (edition == null ? "none" : edition.displayString()) + (trial ? " trial" : "") + (expired ? " (expired)" : ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}
}
