package t3.utils.gui;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.sun.jna.Library;
import com.sun.jna.Native;

/**
 * Makes this process's desktop hand web and mail addresses to a script that writes them to a file,
 * so a test sees what SWT's Program.launch handed on. Install before the first Display.
 */
public final class LaunchRecorder {

	/**
	 * Java cannot change the process environment, so setenv is called in the C library, where the
	 * desktop code loaded with the first Display reads it.
	 */
	private interface C extends Library {
		int setenv(String name, String value, int overwrite);
	}

	private static Path launched;

	private LaunchRecorder() {
	}

	public static synchronized void install() throws IOException {
		// A second install keeps the first folder, so addresses already recorded stay in the same
		// file.
		if (launched != null) {
			return;
		}
		Path dir = Files.createTempDirectory("launch-recorder");
		Path applications = Files.createDirectories(dir.resolve("data/applications"));
		Path config = Files.createDirectories(dir.resolve("config"));
		launched = dir.resolve("launched.txt");
		Files.createFile(launched);
		Path script = dir.resolve("browser.sh");
		// The script appends each address it is handed as one line, so the file holds one line per
		// launch.
		Files.writeString(script, "#!/bin/sh\necho \"$1\" >> '" + launched + "'\n");
		script.toFile().setExecutable(true);
		// %u hands the address over as the script's first argument; the MIME types claim http,
		// https and mailto.
		Files.writeString(applications.resolve("recorder.desktop"), "[Desktop Entry]\nType=Application\nName=Recorder\nExec="
				+ script + " %u\nMimeType=x-scheme-handler/http;x-scheme-handler/https;x-scheme-handler/mailto;\n");
		Files.writeString(config.resolve("mimeapps.list"), "[Default Applications]\nx-scheme-handler/http=recorder.desktop\n"
				+ "x-scheme-handler/https=recorder.desktop\nx-scheme-handler/mailto=recorder.desktop\n");
		C c = Native.load("c", C.class);
		// An overwrite flag of 1 replaces any value the process already had.
		c.setenv("XDG_DATA_HOME", dir.resolve("data").toString(), 1);
		// The system's data folders stay on the list: GTK finds the MIME database there, without
		// which it cannot tell the format of an image it loads.
		String systemDirs = System.getenv("XDG_DATA_DIRS");
		c.setenv("XDG_DATA_DIRS", dir.resolve("data") + ":" + (systemDirs == null || systemDirs.isEmpty() ? "/usr/local/share:/usr/share" : systemDirs), 1);
		c.setenv("XDG_CONFIG_HOME", config.toString(), 1);
	}

	/**
	 * Forgets the addresses handed on so far.
	 */
	public static synchronized void clear() throws IOException {
		Files.writeString(launched, "");
	}

	/**
	 * The addresses handed on so far, waiting up to five seconds for the expected count.
	 */
	public static List<String> launched(int expected) throws IOException, InterruptedException {
		// Fifty tries 100 ms apart make the five seconds. After that the lines are returned even
		// if there are fewer, leaving the count to the caller's assertion.
		for (int i = 0; i < 50; i++) {
			List<String> lines = Files.readAllLines(launched);
			if (lines.size() >= expected) {
				return lines;
			}
			Thread.sleep(100);
		}
		return Files.readAllLines(launched);
	}
}
