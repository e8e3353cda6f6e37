/*
 * Sealed send outcome: each result is a SendSuccess or a SendFailure.
 */
package app.lens;

public sealed interface SendResult permits SendSuccess, SendFailure {}
