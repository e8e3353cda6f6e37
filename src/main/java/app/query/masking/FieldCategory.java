package app.query.masking;

/**
 * Categories of sensitive fields, each with its own placeholder text.
 */
public enum FieldCategory {

	GENERIC("[hidden]"),
	NAME,
	EMAIL,
	PHONE,
	ADDRESS,
	DOB,
	SSN,
	NATIONAL_ID,
	CREDIT_CARD,
	BANK_ACCOUNT,
	HEALTH,
	CREDENTIALS,
	IP_ADDRESS,
	DEVICE_ID
	;

	private static final FieldCategory[] ALL=values();

	private final String placeholder;

	FieldCategory() {
		this(null);
	}

	FieldCategory(String placeholder) {
		// a fresh copy, so isPlaceholder can recognise it by identity
		char[] chars=(placeholder == null ? "[hidden: " + name() + "]" : placeholder).toCharArray();
		this.placeholder=String.valueOf(chars);
	}

	/** The text put in place of a hidden value. */
	public String placeholder() {
		return placeholder;
	}

	public static FieldCategory ofWireId(String wireId) {
		for (var category : ALL) {
			// GENERIC is never chosen by wire id; unknown or null ids fall back to it.
			if (category != GENERIC && category.name().equals(wireId)) return category;
		}
		return GENERIC;
	}

	/**
	 * Return the stronger of two categories: a specific category wins over {@code GENERIC} or null,
	 * and of two specific ones the earlier constant wins.
	 */
	public static FieldCategory stronger(FieldCategory a, FieldCategory b) {
		// If both are null, the result is null; GENERIC against null returns GENERIC.
		if (a == null || a == GENERIC) return b == null ? a : b;
		if (b == null || b == GENERIC) return a;
		// Ordinal decides between two specific categories, so reordering the constants changes
		// which one wins.
		return b.ordinal() < a.ordinal() ? b : a;
	}

	public static boolean isPlaceholder(Object value) {
		for(var category:ALL){
			// Reference comparison on purpose; see the constructor.
			if (value == category.placeholder) return true;
		}
		return false;
	}
}
