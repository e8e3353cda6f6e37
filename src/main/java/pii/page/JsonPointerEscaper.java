package pii.page;

/** JSON Pointer token escaping. */
final class JsonPointerEscaper {
    private JsonPointerEscaper() {
    }

    /** Appends '/' and then the escaped key. */
    static void appendToken(StringBuilder pointer, String key) {
        // An empty key still adds a bare "/" token.
        pointer.append('/');
        for (int i = 0; i < key.length(); i++) {
            appendEscaped(pointer, key.charAt(i));
        }
    }

    /** Escapes '~' as ~0 and '/' as ~1. */
    private static void appendEscaped(StringBuilder pointer, char ch) {
        // Each char is escaped independently, so "a/b~" becomes "/a~1b~0".
        if (ch == '~') {
            pointer.append("~0");
        } else if (ch == '/') {
            pointer.append("~1");
        } else {
            pointer.append(ch);
        }
    }
}
