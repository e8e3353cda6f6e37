/*
 * Three selection choices whose toString gives the display label, with EMPTY shown as a dashed
 * placeholder.
 */
package t3.eldanex.gui.query;

public enum SelectionMode {
    DEFAULT ("Default"),
    CUSTOM ("Custom"),
    EMPTY ("---");

    private String name;

    SelectionMode(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
