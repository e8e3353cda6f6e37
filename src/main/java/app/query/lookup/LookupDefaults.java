/*
 * One shared FirstLookRegistry using the default executor, the System.nanoTime clock and the
 * default limits.
 */
package app.query.lookup;

final class LookupDefaults {
	private LookupDefaults() {}

	static final FirstLookRegistry DEFAULT_TRACKER = new FirstLookRegistry(
		ThreadPools.defaultExecutor(),
		System::nanoTime,
		LookupLimits.DEFAULT_LIMITS
	);
}
