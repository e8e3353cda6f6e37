// Stand-in for the install4j API (com.install4j.api), which no public registry serves: only the
// members this program calls.
package com.install4j.api.launcher;

import java.io.IOException;

/**
 * The compiler variables of the installation. Without an install4j launcher they come from system
 * properties named {@code install4j.<variable>}; an unknown variable is an IOException, as with
 * install4j.
 */
public final class Variables {

	private Variables() {
	}

	public static String getCompilerVariable(String variableName) throws IOException {
		String value = System.getProperty("install4j." + variableName);
		if (value == null) throw new IOException("Compiler variable " + variableName + " is not defined");
		return value;
	}
}
