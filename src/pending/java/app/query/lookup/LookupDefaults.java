package app.query.lookup;

final class LookupDefaults {
	private LookupDefaults() {}

	/**
	 * Shared tracker used by the default lookup path, timed with System.nanoTime and the default
	 * limits.
	 */
	static final LookupTracker DEFAULT_TRACKER = new LookupTracker(
		LookupSupport.newStore(),
		System::nanoTime,
		LookupLimits.DEFAULT_LIMITS
	);
}
