/*
 * Turns a task that may throw a checked exception into a Runnable that rethrows any Exception
 * wrapped in a RuntimeException.
 */
package history;

@FunctionalInterface
public interface UncheckedRunnable {
    void run() throws Exception;

    public static Runnable toRunnable(UncheckedRunnable throwingMethodShape) {
        return () -> {
            try {

                throwingMethodShape.run();

            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
    }
}
