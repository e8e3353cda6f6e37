/*
 * Sealed result type: each value is a LensSuccess or a LensError.
 */
package app.lens;

public sealed interface LensResult
        permits LensSuccess, LensError {
}
