package t3.utils.process;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Runs a command and reads what it prints. */
public final class ProcessRunner {

	private ProcessRunner() {
	}

	/** Runs the command to its end and returns its output lines (standard output and error together). */
	public static List<String> runAndReadLines(List<String> command) throws IOException, InterruptedException {
		// Error output is merged into standard output, so reading one stream cannot block on the
		// other's full pipe.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		List<String> lines = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
			// All output is read to its end before waiting. Waiting first could stall a process
			// that fills its pipe.
			for (String line; (line = reader.readLine()) != null;) {
				lines.add(line);
			}
		}
		// The exit code is not looked at: a failing command returns its output like any other.
		process.waitFor();
		return lines;
	}
}
