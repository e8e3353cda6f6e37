package app.utils.docsview;

import java.util.function.BooleanSupplier;

import app.query.masking.MaskLevel;

/**
 * The sensitive-data status messages for the current page. The masking level describes how much
 * of the page is hidden; whether protection is unavailable is consulted only for the all-hidden case.
 */
enum StatusMessage {
    NONE("", false),
    SOME_HIDDEN("Some values on this page are hidden to protect sensitive data.", false),
    ALL_HIDDEN("All values on this page are hidden to protect sensitive data.", false),
    /**
     * Only PROTECTION_UNAVAILABLE is flagged as a warning.
     */
    PROTECTION_UNAVAILABLE("Sensitive data protection is unavailable, so all values are hidden.", true);

    private final String text;
    private final boolean warning;

    StatusMessage(String text, boolean warning) {
        this.text = text;
        this.warning = warning;
    }

    String text() {
        return text;
    }

    boolean isWarning() {
        return warning;
    }

    /**
     * Picks the message for the current protection state. The availability of protection is consulted
     * only in the all-hidden case, the one place where it decides the wording.
     */
    static StatusMessage of(MaskLevel level, BooleanSupplier protectionUnavailable) {
        // The switch has no default, so adding a MaskLevel constant fails compilation until it is
        // mapped here.
        return switch (level) {
            case NONE -> NONE;
            case SOME -> SOME_HIDDEN;
            case ALL -> protectionUnavailable.getAsBoolean() ? PROTECTION_UNAVAILABLE : ALL_HIDDEN;
        };
    }
}
