// Stand-in for the install4j API (com.install4j.api), which no public registry serves: only the
// members this program calls.
package com.install4j.api.launcher;

import java.io.IOException;

/**
 * Launches another launcher of the installation. Without the install4j runtime there is no
 * installation whose launchers could be started, so every launch fails with an IOException.
 */
public final class ApplicationLauncher {

	/** Told when the launched application ends. */
	public interface Callback {
		void exited(int exitValue);

		void prepareShutdown();
	}

	private ApplicationLauncher() {
	}

	public static void launchApplication(String applicationId, String[] args, boolean checkExisting, Callback callback) throws IOException {
		throw new IOException("No install4j launcher with id " + applicationId + " in this installation");
	}
}
