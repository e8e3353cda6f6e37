package app.utils;

/**
 * Where scripts that are opened together come from; its category names them in messages.
 */
public interface ScriptsProvider {

	/** The kind of scripts this provider holds. */
	ScriptCategory getCategory();
}
