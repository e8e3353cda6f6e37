package app.utils.connman;

/**
 * Receives the secret the user typed into a connection prompt; the receiver wipes the array.
 */
@FunctionalInterface
public interface CallbackSink {

	void accept(char[] secret);
}
