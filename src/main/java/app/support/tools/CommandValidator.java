package app.support.tools;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Validates a command before {@code ProcessBuilder#start()} is reached.
 *
 * The first argument passes only when all of the following hold: it is present, it is not a
 * network (UNC) path, on Windows it names an .exe or .com program, it has no control characters,
 * and it is an absolute path.
 */
final class CommandValidator {

	static final String NO_COMMAND_MESSAGE = "no command given"; 
	static final String NOT_ABSOLUTE_MESSAGE = "not an absolute path";
	static final String NETWORK_PATH_MESSAGE = "network path refused";
	static final String NON_EXECUTABLE_MESSAGE = "only .exe and .com programs are run on Windows";

	private static final Pattern TRAILING_DOTS_PATTERN = Pattern.compile("[ .\\\\/]+$");

	/**
	 * Matches the start of a Windows absolute path: a drive letter, a colon and a separator.
	 */
	private static final Pattern WINDOWS_ABSOLUTE = Pattern.compile("[A-Za-z]:[\\\\/]");

	private static final Pattern CONTROL_CHAR_PATTERN = Pattern.compile("[\\x00-\\x1F]");

	private static final Pattern EXECUTABLE_PATTERN = Pattern.compile(".*\\.(?:exe|com)", Pattern.CASE_INSENSITIVE);

	private CommandValidator() {
	}

	static Optional<String> validate(List<String> command) {
		return validateFor(command, OperatingSystem.current());
	}

	/**
	 * The checks run in order and the first failure's message is returned. "\\\\host\\x.exe" gets
	 * the network message on every system.
	 */
	static Optional<String> validateFor(List<String> command, OperatingSystem os) {
		String executable = firstArgument(command);
		// A null list, an empty list, a null first element and a whitespace-only path all count as
		// no command.
		if (executable.isBlank()) {
			return Optional.of(NO_COMMAND_MESSAGE );
		}
		// Runs on every system, so "//bin/ls" is refused on POSIX too.
		if (isUncPath(executable)) {
			return Optional.of(NETWORK_PATH_MESSAGE);
		}
		// Only on Windows must the program end in .exe or .com. Elsewhere any absolute path
		// passes.
		if (os == OperatingSystem.WINDOWS && !isWindowsExecutable(executable)) {
			return Optional.of(NON_EXECUTABLE_MESSAGE);
		}
		return isAbsolutePath(executable, os) ? Optional.empty() : Optional.of(NOT_ABSOLUTE_MESSAGE);
	}

	/**
	 * @return the first argument, or an empty string when command is missing or its first argument
	 *         is null.
	 */
	private static String firstArgument(List<String> command) {
		return command == null || command.isEmpty() ? "" : Objects.toString(command.get(0), "");
	}

	/**
	 * @return whether executable looks like a network (UNC) path.
	 */
	private static boolean isUncPath(String executable) {
		return executable.length() >= 2
				&& isSeparator(executable.charAt(0))
				&& isSeparator(executable.charAt(1));
	}

	private static boolean isSeparator(char character) {
		return character == '\\' || character == '/';
	}

	/**
	 * @return whether executable is a Windows program, stripping trailing dots, spaces and
	 *         separators first.
	 */
	private static boolean isWindowsExecutable(String executable) {
		// The whole name must match, ignoring case, once trailing dots, spaces and separators are
		// cut. "C:\\a.EXE. " passes, but "C:\\a.exe.txt" fails.
		return EXECUTABLE_PATTERN.matcher(TRAILING_DOTS_PATTERN.matcher(executable).replaceFirst("")).matches();
	}

	private static boolean isAbsolutePath(String executable, OperatingSystem os) {
		// A character from 0x00 to 0x1F anywhere rejects the path with the not-absolute message.
		if (CONTROL_CHAR_PATTERN.matcher(executable).find()) {
			return false;
		}
		if (os == OperatingSystem.WINDOWS) {
			// lookingAt checks only the start, so anything may follow "C:\\".
			return WINDOWS_ABSOLUTE.matcher(executable).lookingAt(); 
		}
		return executable.startsWith("/");
	}
}
