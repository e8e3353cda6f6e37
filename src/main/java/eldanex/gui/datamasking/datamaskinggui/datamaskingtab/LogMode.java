/*
 * Three log settings whose toString returns text equal to the constant's own name, e.g. NONE
 * prints "NONE".
 */
package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

public enum LogMode {
    LOG_WITH_DOC_ID("LOG_WITH_DOC_ID"),
    LOG_WITH_FIELD_ID("LOG_WITH_FIELD_ID"),
    NONE("NONE");

    private final String description;

    LogMode(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return description;
    }
}
