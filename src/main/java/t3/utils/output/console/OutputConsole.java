package t3.utils.output.console;

/**
 * A console the output of a task is written to, one line at a time.
 */
public interface OutputConsole {

	/**
	 * Each call writes one line of the console.
	 */
	void println(String line);
}
