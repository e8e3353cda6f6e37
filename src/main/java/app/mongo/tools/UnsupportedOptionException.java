/*
 * Thrown when the tool at a given path rejects an option; the rejected option stays readable
 * through the public field.
 */
package app.mongo.tools;

import java.nio.file.Path;

import app.utils.PathOption;

public class UnsupportedOptionException extends ArgsException {
	UnsupportedOptionException(PathOption option, Path path) {
		super("Option " + option + " is not supported by " + path);
		this.option = option;
	}

	public final PathOption option;
}
