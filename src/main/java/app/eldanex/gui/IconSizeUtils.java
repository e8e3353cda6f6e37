/*
 * Rewrites every one- or two-digit size segment in an icon path, so "/icons/24x24/a.png" with size
 * 16 becomes "/icons/16x16/a.png".
 */
package app.eldanex.gui;

import java.util.function.Predicate;

final class IconSizeUtils {
    private static final String SIZE_PATTERN = "/\\d{1,2}x\\d{1,2}/";

    private IconSizeUtils() {}

    static String replaceIconSize(String path, int size) {
        return path.replaceAll(SIZE_PATTERN, "/%sx%s/".formatted(size, size));
    }

    static String replaceIconSizeChecked(String path, int size, Predicate<String> exists) {
        String candidate = replaceIconSize(path, size);
        // A path with no size segment comes back unchanged without calling exists.
        if (candidate.equals(path) || exists.test(candidate)) return candidate;
        return path;
    }
}
