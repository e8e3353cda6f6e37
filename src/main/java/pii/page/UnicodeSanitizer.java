package pii.page;

/** Code-point limits and lone-surrogate repair for strings. */
final class UnicodeSanitizer {
    private static final char REPLACEMENT_CHAR = '\uFFFD';

    private UnicodeSanitizer() {
    }

    /** Offset after at most {@code maxCodePoints} code points. */
    static int offsetOfCodePoints(String value, int maxCodePoints) {
        int offset = 0;
        int codePoints = 0;
        // A surrogate pair counts as one code point, so "a😀b" with a cap of 2 gives offset 3. A
        // cap of 0 or less gives 0.
        while (offset < value.length() && codePoints < maxCodePoints) {
            offset += Character.charCount(value.codePointAt(offset));
            codePoints++;
        }
        return offset;
    }

    /** Replaces unpaired surrogates; returns the same instance when there are none. */
    static String replaceLoneSurrogates(String value) {
        int first = findLoneSurrogate(value, 0);
        if (first < 0) {
            return value;
        }
        StringBuilder builder = new StringBuilder(value);
        // Scanning continues over the original string. Each replacement swaps one char for one
        // char, so the indices still match the builder.
        for (int i = first; i >= 0; i = findLoneSurrogate(value, i + 1)) {
            builder.setCharAt(i, REPLACEMENT_CHAR);
        }
        return builder.toString();
    }

    /** Index of the next unpaired surrogate at or after {@code from}, or -1. */
    private static int findLoneSurrogate(String value, int from) {
        for (int offset = from; offset < value.length();) {
            char ch = value.charAt(offset);
            if (isSurrogatePair(value, offset)) {
                offset += 2;
            } else if (Character.isSurrogate(ch)) { // Either unmatched half is invalid input.
                return offset;
            } else {
                offset++;
            }
        }
        return -1;
    }

    private static boolean isSurrogatePair(String value, int offset) {
        return Character.isHighSurrogate(value.charAt(offset))
                && offset + 1 < value.length()
                && Character.isLowSurrogate(value.charAt(offset + 1));
    }
}
