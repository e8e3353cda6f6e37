package t3.common.license;

import java.util.Collections;
import java.util.EnumSet;

import app.utils.Edition;

/**
 * A licence as the program uses it: the editions it grants and whether it is in force.
 */
public interface LicenseEntry {

	/** No licence at all: a fresh installation, or one whose licence could not be verified. */
	LicenseEntry NONE = new LicenseEntry() {

		@Override
		public String getName() {
			// NONE has no holder.
			return ""; //$NON-NLS-1$
		}

		@Override
		public String getDisplayName() {
			return "No license"; //$NON-NLS-1$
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
			return EnumSet.noneOf(Edition.class);
		}

		@Override
		public String toCrashReportEditionFieldText() {
			return "none"; //$NON-NLS-1$
		}

		@Override
		public LicenseStatusInfo getStatus() {
			// Always unavailable, so NONE is neither valid nor expired.
			return LicenseStatusInfo.unavailable();
		}

		@Override
		public boolean isNone() {
			return true;
		}

		@Override
		public boolean hidesEdition() {
			return true;
		}
	};

	/** The licence holder's name. */
	String getName();

	String getDisplayName();

	String getDisplayInfoString();

	<T> T accept(LicenseVisitor<T> visitor);

	EnumSet<Edition> getEditions();

	String toCrashReportEditionFieldText();

	LicenseStatusInfo getStatus();

	/** @return whether an organisation administers this licence */
	default boolean isManaged() {
		return false;
	}

	/** The highest edition granted; Free when the licence grants none. */
	default Edition getEdition() {
		EnumSet<Edition> editions = getEditions();
		// Collections.max follows the enum's declaration order, so the constant declared last
		// counts as highest.
		return editions.isEmpty() ? Edition.FREE : Collections.max(editions);
	}

	/** The edition the window titles and installation ids name. */
	default Edition getAppInfo() {
		return getEdition();
	}

	default boolean isNone() {
		return false;
	}

	default boolean isTrial() {
		return false;
	}

	/** @return whether this is an activated licence, neither none nor a trial */
	default boolean isActivated() {
		// Both NONE and trials count as not activated.
		return !isNone() && !isTrial();
	}

	/** @return whether this is an activated licence of an edition above Free */
	default boolean isLicensed() {
		// A FreeEdition entry is activated but not licensed.
		return isActivated() && isExtendedEdition();
	}

	default boolean isValid() {
		// A licence that is due for renewal still counts as valid.
		return getStatus().isValid();
	}

	default boolean isExpired() {
		return getStatus().isExpiredStatus();
	}

	/** @return whether this installation is held to the Free edition (too many machines) */
	default boolean isLimited() {
		return false;
	}

	default boolean isEnterprise() {
		return getEditions().contains(Edition.ENTERPRISE);
	}

	default boolean isExtendedEdition() {
		return getEdition() != Edition.FREE;
	}

	default boolean isPlatformAiEnabled() {
		// Needs Enterprise and a valid status, so an expired Enterprise licence loses this.
		return isEnterprise() && isValid();
	}

	default boolean hasQueryFormatting() {
		return isExtendedEdition() && isValid();
	}

	default boolean hasSqlQueryFormatting() {
		// Follows the same rule as hasQueryFormatting.
		return hasQueryFormatting();
	}

	/** @return whether the licence has to be bought once it ends */
	default boolean isPurchasable() {
		return false;
	}

	/** @return whether window titles leave the edition out */
	default boolean hidesEdition() {
		return false;
	}
}
