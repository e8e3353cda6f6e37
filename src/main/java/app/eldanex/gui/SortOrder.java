/*
 * Two sort orders whose display labels also serve as their string form; fromString maps such a
 * label back to its constant and returns null for any other text, including null.
 */
package app.eldanex.gui;

enum SortOrder {

    NATURAL("Natural order"),
    REVERSE("Reverse order");

    private final String displayValue;

    SortOrder(String displayValue) {
        this.displayValue = displayValue;
    }

    @Override
    public String toString() {
        return displayValue;
    }

    public static SortOrder fromString(String name) {
        if (NATURAL.toString().equals(name)) {
            return NATURAL;
        }
        if (REVERSE.toString().equals(name)) {
            return REVERSE;
        }
        return null;
    }

}
