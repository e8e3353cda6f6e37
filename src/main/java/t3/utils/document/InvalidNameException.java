/*
 * Builds the message from four groups of offending names, one line per rule.
 */
package t3.utils.document;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Thrown by NameTreeBuilder.validateNames with the names that failed each rule.
 */
public class InvalidNameException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidNameException(List<String> invalidStarting, List<String> invalidDotSeparated,
			List<String> invalidSimple, Collection<String> duplicateNames) {
		super(message(invalidStarting, invalidDotSeparated, invalidSimple, duplicateNames));
	}

	private static String message(List<String> invalidStarting, List<String> invalidDotSeparated,
			List<String> invalidSimple, Collection<String> duplicateNames) {
		// Rules without names drop out before joining, so "$x" starting wrong and "b" duplicated
		// give two lines: "Names must not start with '$': $x" and "Duplicate names: b".
		return Stream.of(
				part("Names must not start with '$'", invalidStarting),
				part("Names must not contain '.'", invalidDotSeparated),
				part("Names may only have numeric parts after a '.'", invalidSimple),
				part("Duplicate names", duplicateNames))
				.filter(s -> !s.isEmpty()).collect(Collectors.joining("\n"));
	}

	/**
	 * An empty group gives an empty part, which message then filters out.
	 */
	private static String part(String rule, Collection<String> names) {
		return names.isEmpty() ? "" : rule + ": " + String.join(", ", names);
	}
}
