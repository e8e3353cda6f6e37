/*
 * Two period units, each with a display label. fromString returns the unit whose label equals the
 * text exactly, matching case. It returns empty for any other text, including null.
 */
package t3.utils.gui.panels;

import java.util.Arrays;
import java.util.Optional;

public enum PeriodUnit {
    DAY("Day(s)"), MONTH("Month(s)");
    
    final String value;
    
    private PeriodUnit(String value) {
        this.value = value;
    }
    
    public static Optional<PeriodUnit> fromString(String value) {
        return Arrays.asList(values())
                .stream()
                .filter(v -> v.value.equals(value))
                .findFirst();
    }
    
    public String getValue() {
        return value;
    }
}
