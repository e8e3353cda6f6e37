package t3.tools;

import app.mongo.tools.OptionName;
import app.mongo.tools.ToolProcess;

/**
 * The options of one run of a database tool, and the run itself.
 */
public interface ToolOptions {

	/** Whether the run passes the option. */
	boolean isSet(OptionName option);

	/** Whether a switch of the run is on; the same as {@link #isSet(OptionName)}. */
	default boolean isEnabled(OptionName option) {
		// A switch counts as on whenever it is passed at all, whatever its value.
		return isSet(option);
	}

	/** Starts the tool with the options; its log is read from the process's output. */
	ToolProcess start() throws Exception;
}
