/*
 * Checks a proposed view name and returns the message of the first rule it breaks, or empty when
 * it passes. Checks run in order: missing or blank, whitespace at either end, equal to an existing
 * name, equal to the source collection, then the character rules for '$', the null character and
 * the 'system.' prefix.
 */
package app.lens;

import java.util.Optional;

public final class ViewNameValidator {

    static final String ENTER_NAME = "Enter a name for the view.";
    static final String SPACE_EDGE = "The view name can't start or end with a space.";
    static final String ALREADY_EXISTS = "The view %s already exists. Enter a new name.";
    static final String SAME_AS_SOURCE = "The view needs a different name from its source collection.";
    static final String DOLLAR_NOT_ALLOWED = "The view name can't contain '$'.";
    static final String NULL_CHAR_NOT_ALLOWED = "The view name can't contain a null character.";
    static final String SYSTEM_PREFIX_NOT_ALLOWED = "The view name can't start with 'system.'.";

    private ViewNameValidator() {}

    public static Optional<String> validate(String name, String sourceCollection) {
        // A null existing name never equals a non-null name, so this skips the already-exists
        // check.
        return validateAgainst(name, sourceCollection, null);
    }

    public static Optional<String> validateAgainst(
            String name, String sourceCollection, String existingName) {
        // Blank comes first, so '   ' gets ENTER_NAME rather than SPACE_EDGE, while ' v' passes
        // here and fails the strip check next.
        if (name == null || name.isBlank()) {
            return Optional.of(ENTER_NAME);
        }
        if (!name.equals(name.strip())) {
            return Optional.of(SPACE_EDGE);
        }
        if (name.equals(existingName)) {
            return Optional.of(ALREADY_EXISTS.formatted(name));
        }
        if (name.equals(sourceCollection)) {
            return Optional.of(SAME_AS_SOURCE);
        }
        return validateCharacters(name);
    }

    private static Optional<String> validateCharacters(String name) {
        if (name.contains("$")) {
            return Optional.of(DOLLAR_NOT_ALLOWED);
        }
        // indexOf(0) looks for the character whose code is zero.
        if (name.indexOf(0) >= 0) {
            return Optional.of(NULL_CHAR_NOT_ALLOWED);
        }
        if (name.startsWith("system.")) {
            return Optional.of(SYSTEM_PREFIX_NOT_ALLOWED);
        }
        return Optional.empty();
    }
}
