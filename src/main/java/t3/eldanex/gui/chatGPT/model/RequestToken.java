package t3.eldanex.gui.chatGPT.model;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The generation of the conversation a request was sent in. Clearing or restarting the
 * conversation advances the counter, so answers that arrive for an older generation are dropped.
 */
public record RequestToken(long value) {

	/** A token for the counter's current generation. */
	public static RequestToken capture(AtomicLong counter) {
		// The counter is not advanced.
		return new RequestToken(counter.get());
	}

	/** Advances the counter and returns a token for the new generation. */
	public static RequestToken next(AtomicLong counter) {
		return new RequestToken(counter.incrementAndGet());
	}

	/** Whether no newer generation has begun since this token was taken. */
	public boolean isCurrent(AtomicLong counter) {
		// Any increment since the token was taken makes this false.
		return counter.get() == value;
	}
}
