/*
 * Decides whether a renamed item's new name is a numbered copy of its original, in the form
 * "Original (N)" with N at least 2.
 */
package t3.eldanex.gui.chatGPT.context;

final class DuplicateNameChecker {
    private DuplicateNameChecker() {
    }

    /**
     * Both names in the pair are stripped and must be non-empty and different, and duplicateName
     * must then equal the stripped new name exactly. For original "Orders", "Orders (2)" passes
     * and "Orders (1)" fails.
     */
    static boolean isNumberedCopyOf(String duplicateName, NamePair names) {
        if (names == null) {
            return false;
        }
        final String duplicate = trimToNull(names.newName());
        final String original = trimToNull(names.originalName());
        if (duplicate == null || original == null || duplicate.equals(original)) {
            return false;
        }
        if (!duplicateName.equals(duplicate)) {
            return false;
        }
        return isCopySuffix(duplicate, original);
    }

    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        final String trimmed = value.strip();
        return trimmed.isEmpty() ? null : trimmed;
    }

    private static boolean isCopySuffix(String duplicateName, String originalName) {
        final String prefix = originalName + " (";
        if (!duplicateName.startsWith(prefix) || !duplicateName.endsWith(")")) {
            return false;
        }
        // Takes the text between the prefix and the closing parenthesis: "Orders (12)" yields
        // "12".
        final String number = duplicateName.substring(prefix.length(), duplicateName.length() - 1);
        if (number.isEmpty() || !number.chars().allMatch(Character::isDigit)) {
            return false;
        }
        // A digit string too large for an int, such as eleven nines, throws here and counts as not
        // a copy.
        try {
            final int value = Integer.parseInt(number);
            return value >= 2;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }
}
