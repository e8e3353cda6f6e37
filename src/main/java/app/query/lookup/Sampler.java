/*
 * One sampling run; a FirstLookException means a stop, not a failure.
 */
package app.query.lookup;

@FunctionalInterface
public interface Sampler {
    void sample() throws FirstLookException;
}
