/*
 * Pairs a count with a PeriodUnit. It converts to and from a "count:label" string, where the label
 * is the unit's display value.
 */
package t3.utils.gui.panels;

import org.apache.commons.lang3.StringUtils;

public class Period {
    private final int count;
    private final PeriodUnit unit;
    
    public static boolean isDay(String unit) {
        return PeriodUnit.DAY.getValue().equals(unit);
    }
    
    public static boolean isMonth(String unit) {
        return PeriodUnit.MONTH.getValue().equals(unit);
    }
    
    public Period(int count, PeriodUnit unit) {
        this.count = count;
        this.unit = unit;
    }
    
    public int getCount() {
        return count;
    }
    
    public PeriodUnit getUnit() {
        return unit;
    }
    
    /**
     * Format a Period to string representation.
     */
    public static String format(Period period) {
        // Writes getValue, which is exactly what PeriodUnit.fromString matches, so
        // parse(format(p)) restores count and unit. For example, 3 months becomes "3:Month(s)".
        return period.count + ":" + period.unit.getValue();
    }
    
    /**
     * Parse a string representation to a Period.
     */
    public static Period parse(String str) {
        // Blank or null input yields null, so callers must check for null.
        if (StringUtils.isBlank(str)) {
            return null;
        }
        
        // The first colon splits the text. If there is no colon, substring throws. A label that
        // does not match falls back to DAY, so "5:Week" becomes 5 days.
        int sep = str.indexOf(":");
        int value = Integer.parseInt(str.substring(0, sep));
        PeriodUnit unit = PeriodUnit.fromString(str.substring(sep + 1)).orElse(PeriodUnit.DAY);
        return new Period(value, unit);
    }
}
