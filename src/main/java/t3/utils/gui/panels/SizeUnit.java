package t3.utils.gui.panels;

import java.util.Arrays;
import java.util.Optional;

/**
 * Units of a data size limit; the value is the text shown and stored.
 */
public enum SizeUnit {
    MB("MB"), GB("GB");

    final String value;

    private SizeUnit(String value) {
        this.value = value;
    }

    /**
     * Matches on the stored text, such as "MB". Returns empty when nothing matches.
     */
    public static Optional<SizeUnit> fromString(String value) {
        // The match is case-sensitive: "mb" or a null value gives empty rather than an exception.
        return Arrays.stream(values()).filter(v -> v.value.equals(value)).findFirst();
    }

    public String getValue() {
        return value;
    }
}
