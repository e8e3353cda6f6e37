/*
 * Pauses between scanner state polls; callers can swap in another implementation.
 */
package pii.page;

import java.time.Duration;

/** Sleeps between polls. */
@FunctionalInterface
interface Sleeper {
    void sleep(Duration duration) throws InterruptedException;
}
