package t3.utils.time.source;

/**
 * A clock that gives the current time in milliseconds since the epoch.
 */
@FunctionalInterface
public interface TimeSource {

	/**
	 * Milliseconds on the same scale as System.currentTimeMillis, so System::currentTimeMillis can
	 * serve as an implementation.
	 */
	long now();
}
