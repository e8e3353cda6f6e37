package app.utils;

/**
 * The editions a licence grants, from the lowest to the highest: a feature needs an edition at
 * least as high as its {@link Feature#minimumEnablingEdition()}.
 */
public enum Edition {
	FREE("Free"), //$NON-NLS-1$
	ENTERPRISE("Enterprise"); //$NON-NLS-1$

	private final String displayString;

	Edition(String displayString) {
		this.displayString = displayString;
	}

	public String displayString() {
		return displayString;
	}

	/** For example "Acme Workbench Enterprise". */
	public String getFullAppName() {
		return PermissionChecker.getProductName() + " " + displayString; //$NON-NLS-1$
	}

	/** @return whether this edition grants what the given edition grants */
	public boolean includes(Edition other) {
		// Relies on declaration order: a new edition must be declared in its rank, because
		// FREE.includes(ENTERPRISE) is false only while FREE comes first.
		return compareTo(other) >= 0;
	}
}
