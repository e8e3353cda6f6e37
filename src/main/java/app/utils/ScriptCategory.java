package app.utils;

/**
 * A kind of scripts, named in the messages about them (for example "Scripts Errors").
 */
public interface ScriptCategory {

	/**
	 * For example "Scripts" in "Scripts Errors".
	 */
	String getName();
}
