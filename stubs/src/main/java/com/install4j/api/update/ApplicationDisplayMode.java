// Stand-in for the install4j API (com.install4j.api), which no public registry serves: only the
// members this program calls.
package com.install4j.api.update;

/** How an update check shows itself. */
public enum ApplicationDisplayMode {
	GUI, CONSOLE, UNATTENDED
}
