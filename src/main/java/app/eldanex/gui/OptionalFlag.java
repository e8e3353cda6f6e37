package app.eldanex.gui;

/**
 * Holds a tri-state flag (true / false / unset).
 */
final class OptionalFlag {

    /**
     * Null means unset, which lets getFlagOr return the caller's default.
     */
    private Boolean flag;

    void setFlag(boolean value) {
        flag = value;
    }

    void clearFlag() {
        flag = null;
    }

    boolean getFlagOr(boolean defaultValue) {
        return flag != null ? flag : defaultValue;
    }
}
