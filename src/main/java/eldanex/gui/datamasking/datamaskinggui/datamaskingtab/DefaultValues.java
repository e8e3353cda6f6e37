/*
 * Holds the constant starting values of the masking technique settings, such as the random date
 * range and the numbers of characters shown. The fields are package-private, so only code in this
 * package reads them.
 */
package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.Date;

/** The settings a new masking configuration starts with. */
final class DefaultValues {

    static final double NUMERIC_SUBSTITUTION_VALUE = 0.0;

    /** 1970-01-01T00:00:00Z. */
    static final Date RANDOM_INF_DATE = new Date(0L);

    /** 2030-01-01T00:00:00Z. */
    static final Date RANDOM_SUP_DATE = new Date(1_893_456_000_000L);

    static final String TIMEZONE_RANDOM_DATE = "UTC";

    static final boolean USE_SUBTRACT_FIXED_PERCENTAGE = true;

    static final int SUBTRACT_FIXED_PERCENTAGE = 10;

    static final int SUBTRACT_RANDOM_PERCENTAGE1 = 5;

    static final int SUBTRACT_RANDOM_PERCENTAGE2 = 20;

    /** Every digit. */
    static final String PATTERN_VALUE = "\\d";

    static final String FLAGS_VALUE = "";

    static final int SHOW_FIRST_CHARS_VALUE = 2;

    static final int SHOW_LAST_CHARS_VALUE = 4;

    static final String SUBSTITUTION_STRING_VALUE = "********";

    /**
     * The private constructor keeps this holder of constants from being instantiated.
     */
    private DefaultValues() {
    }
}
