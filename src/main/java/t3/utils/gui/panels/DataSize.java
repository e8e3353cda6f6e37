/*
 * Holds an amount with a SizeUnit and converts it to bytes using binary multiples. format writes
 * it as amount, colon, unit, and parse reads that shape back.
 */
package t3.utils.gui.panels;

import org.apache.commons.lang3.StringUtils;

public class DataSize {
    
    final long amount;
    final SizeUnit unit;
    
    public static boolean isMegabytes(String str) {
        return SizeUnit.MB.getValue().equals(str);
    }
    
    public static boolean isGigabytes(String str) {
        return SizeUnit.GB.getValue().equals(str);
    }

    public DataSize(int amount, SizeUnit unit) {
        this.amount = amount;
        this.unit = unit;
    }
    
    public long getAmount() {
        return amount;
    }
    
    public SizeUnit getUnit() {
        return unit;
    }
    
    /**
     * amount is a long, so each product is computed in long arithmetic; 2 GB gives 2 × 1024 × 1024
     * × 1024 = 2,147,483,648 bytes, which would not fit in an int.
     */
    public long toBytes() {
        if (unit == SizeUnit.MB) {
            return amount * 1024 * 1024;
        } else if (unit == SizeUnit.GB) {
            return amount * 1024 * 1024 * 1024;
        } else {
            // Any unit other than MB or GB is rejected here.
            throw new RuntimeException("Unknown Measure type: " + unit);
        }
    }
    
    /**
     * Format a DataSize to string representation.
     */
    public static String format(DataSize thold) {
        return thold.amount + ":" + thold.unit;
    }

    /**
     * Parse a string representation to a DataSize.
     */
    public static DataSize parse(String str) {
        // Blank or null input yields null rather than an exception, so callers must check for
        // null.
        if (StringUtils.isBlank(str)) {
            return null;
        }
        
        // Text without a colon makes sep -1 and substring throws, and a non-numeric amount throws
        // NumberFormatException. A unit that fromString does not recognise falls back to MB.
        int sep = str.indexOf(":");
        int value = Integer.parseInt(str.substring(0, sep));
        SizeUnit unit = SizeUnit.fromString(str.substring(sep + 1)).orElse(SizeUnit.MB);
        return new DataSize(value, unit);
    }
}
