/*
 * Holds the masking techniques, each with a description and the set of SQL types it can mask, and
 * each overriding mask to compute the masked value. apply writes the masked value back into a
 * document field, and demoApply returns it for a preview; both skip null values and fall back to a
 * default configuration when none is set. Only apply also checks the supported types. The numeric
 * techniques compute in BigDecimal and convert the result back to the field's own type through
 * asType. NOT_MASKED and SHUFFLING return the value unchanged from mask.
 */
package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bson.types.Decimal128;

import t3.utils.document.DocumentAttribute;
import t3.utils.document.DocumentNode;
import t3.utils.document.FieldType;
import t3.utils.sqlexport.model.MongoType;
import t3.utils.sqlexport.types.SqlType;

/**
 * The masking techniques. The description is what a saved configuration stores, so it must not
 * change.
 */
public enum MaskingType {

    NOT_MASKED("Not masked", allTypes()) {
        @Override
        Object mask(Object value, MaskingConfiguration configuration, SqlType type) {
            return value;
        }
    },

    /** Values are swapped among the fields of one batch; see {@link ShufflingBatch}. */
    SHUFFLING("Shuffle values", allTypes()) {
        @Override
        Object mask(Object value, MaskingConfiguration configuration, SqlType type) {
            return value;
        }
    },

    STRING_SUBSTITUTION("Replace with text", Set.of(SqlType.STRING)) {
        @Override
        Object mask(Object value, MaskingConfiguration configuration, SqlType type) {
            // The input value is ignored: every value becomes the configured text.
            return configuration.getSubstitutionString().getSubstitutionStringValue();
        }
    },

    SHOW_FIRST_CHARS("Show first characters", Set.of(SqlType.STRING)) {
        @Override
        Object mask(Object value, MaskingConfiguration configuration, SqlType type) {
            String text = value.toString();
            // The count is clamped to the text length, and to zero. For "secret" and 3 this gives
            // "sec***"; a count of 10 leaves "secret" whole, and -1 gives "******".
            int keep = Math.max(0, Math.min(text.length(), configuration.getShowFirstChars().getShowFirstCharsValue()));
            return text.substring(0, keep) + "*".repeat(text.length() - keep);
        }
    },

    SHOW_LAST_CHARS("Show last characters", Set.of(SqlType.STRING)) {
        @Override
        Object mask(Object value, MaskingConfiguration configuration, SqlType type) {
            String text = value.toString();
            // Clamped like SHOW_FIRST_CHARS, so "abcdef" with 2 gives "****ef".
            int keep = Math.max(0, Math.min(text.length(), configuration.getShowLastChars().getShowLastCharsValue()));
            return "*".repeat(text.length() - keep) + text.substring(text.length() - keep);
        }
    },

    /** Every match of the pattern is replaced by as many asterisks. */
    REGEX_MASK("Mask regular expression matches", Set.of(SqlType.STRING)) {
        @Override
        Object mask(Object value, MaskingConfiguration configuration, SqlType type) {
            RegexValueInfo info = configuration.getRegexValue();
            // The pattern is compiled on each call, with the stored option letters turned into
            // Pattern flags by flagsOf.
            Matcher matcher = Pattern.compile(info.getPatternValue(), flagsOf(info.getFlagsValue())).matcher(value.toString());
            StringBuilder masked = new StringBuilder();
            while (matcher.find()) {
                // The replacement holds only asterisks, so no group references or escapes are read
                // from it. With the pattern \d+, "ab12c345" becomes "ab**c***"; an empty match
                // adds nothing.
                matcher.appendReplacement(masked, "*".repeat(matcher.end() - matcher.start()));
            }
            matcher.appendTail(masked);
            return masked.toString();
        }
    },

    NUMERIC_SUBSTITUTION("Replace with number", numericTypes()) {
        @Override
        Object mask(Object value, MaskingConfiguration configuration, SqlType type) {
            // The configured number takes the field's type, so 12.7 stored into an Int32 field
            // becomes 12.
            return asType(configuration.getNumericSubstitution().getNumericSubstitutionValue(), type);
        }
    },

    /** Subtracts a fixed percentage, or a random one between two bounds, from the value. */
    SUBTRACT_PERCENTAGE("Subtract a percentage", numericTypes()) {
        @Override
        Object mask(Object value, MaskingConfiguration configuration, SqlType type) {
            SubtractNumericValueInfo info = configuration.getSubtractNumericValue();
            double percentage;
            if (info.isUseSubtractFixedPercentage()) {
                percentage = info.getSubtractFixedPercentage();
            } else {
                // The bounds are ordered, so they may be entered either way round. Equal bounds
                // skip nextDouble, which throws when its origin is not below its bound; the upper
                // bound itself is never drawn.
                int low = Math.min(info.getSubtractRandomPercentage1(), info.getSubtractRandomPercentage2());
                int high = Math.max(info.getSubtractRandomPercentage1(), info.getSubtractRandomPercentage2());
                percentage = low == high ? low : ThreadLocalRandom.current().nextDouble(low, high);
            }
            BigDecimal number = toBigDecimal(value);
            // factor = 1 - percentage/100: 25 gives 0.75, so 200 becomes 150. A percentage above
            // 100 makes the result negative.
            BigDecimal factor = BigDecimal.ONE.subtract(BigDecimal.valueOf(percentage).movePointLeft(2));
            // DECIMAL128 rounds the product to 34 significant digits before asType converts it.
            return asType(number.multiply(factor, MathContext.DECIMAL128), type);
        }
    },

    RANDOM_DATE("Random date in range", Set.of(SqlType.DATE)) {
        @Override
        Object mask(Object value, MaskingConfiguration configuration, SqlType type) {
            RandomDateInfo info = configuration.getRandomDate();
            // The bounds are ordered as in SUBTRACT_PERCENTAGE. nextLong excludes the upper
            // instant, and equal bounds return that one date.
            long low = Math.min(info.getRandomInfDate().getTime(), info.getRandomSupDate().getTime());
            long high = Math.max(info.getRandomInfDate().getTime(), info.getRandomSupDate().getTime());
            return new Date(low == high ? low : ThreadLocalRandom.current().nextLong(low, high));
        }
    };

    private final String description;

    private final Set<SqlType> supportedTypes;

    MaskingType(String description, Set<SqlType> supportedTypes) {
        this.description = description;
        this.supportedTypes = supportedTypes;
    }

    /** The masked value of a non-null value of the given type. */
    abstract Object mask(Object value, MaskingConfiguration configuration, SqlType type);

    public String getDescription() {
        return description;
    }

    /** The field types this technique can mask. */
    public Set<SqlType> getSupportedTypes() {
        return supportedTypes;
    }

    /** Masks the field in place; null values and unsupported types are left as they are. */
    public void apply(DocumentAttribute document, DocumentNode field, FieldMasking fieldMasking) {
        Object value = field.getValue();
        SqlType type = MongoType.of(field.getType());
        // Unlike demoApply, this checks the field's actual type against the supported set, so a
        // technique chosen for one type never touches a value of another.
        if (value == null || !supportedTypes.contains(type)) {
            return;
        }
        // A masking saved without settings is masked with a fresh default configuration.
        MaskingConfiguration configuration = fieldMasking.getConfiguration() == null
                ? new MaskingConfiguration() : fieldMasking.getConfiguration();
        field.setValue(mask(value, configuration, type));
    }

    /** The masked form of a sample value, for the preview; null stays null. */
    public Object demoApply(Object value, MaskingConfiguration configuration, SqlType type) {
        if (value == null) {
            return null;
        }
        return mask(value, configuration == null ? new MaskingConfiguration() : configuration, type);
    }

    @Override
    public String toString() {
        return description;
    }

    private static Set<SqlType> numericTypes() {
        return Set.of(SqlType.DOUBLE, SqlType.DECIMAL128, SqlType.INT32, SqlType.INT64);
    }

    private static Set<SqlType> allTypes() {
        return Set.of(SqlType.STRING, SqlType.BOOLEAN, SqlType.DATE, SqlType.DOUBLE, SqlType.DECIMAL128,
                SqlType.INT32, SqlType.INT64);
    }

    private static BigDecimal toBigDecimal(Object value) {
        if (value instanceof Decimal128 decimal) {
            return decimal.bigDecimalValue();
        }
        if (value instanceof Number number) {
            // Going through toString keeps the decimal form of a double: 0.1 becomes exactly 0.1,
            // not its binary expansion.
            return new BigDecimal(number.toString());
        }
        // Any other value is parsed from its trimmed text; text that is not a number throws
        // NumberFormatException.
        return new BigDecimal(value.toString().trim());
    }

    /** The number in the field's own type: Int32, Int64, Double or Decimal128. */
    private static Object asType(Object number, SqlType type) {
        BigDecimal value = toBigDecimal(number);
        FieldType fieldType = type.getFieldType();
        if (fieldType == FieldType.NUMBER_INT) {
            // intValue and longValue drop the fraction and keep only the low-order bits of a value
            // that does not fit.
            return value.intValue();
        }
        if (fieldType == FieldType.NUMBER_LONG) {
            return value.longValue();
        }
        if (fieldType == FieldType.NUMBER_DECIMAL) {
            // Decimal128 holds at most 34 digits, so the value is rounded to that precision first.
            return new Decimal128(value.round(MathContext.DECIMAL128));
        }
        // Every other type, Double included, gets a double.
        return value.doubleValue();
    }

    /** MongoDB's regular expression options: i, m, s and x. */
    private static int flagsOf(String flags) {
        int result = 0;
        if (flags != null) {
            // Letters other than i, m, s and x are ignored. For example, "im" gives
            // CASE_INSENSITIVE, UNICODE_CASE and MULTILINE.
            for (char flag : flags.toCharArray()) {
                switch (flag) {
                case 'i' -> result |= Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
                case 'm' -> result |= Pattern.MULTILINE;
                case 's' -> result |= Pattern.DOTALL;
                case 'x' -> result |= Pattern.COMMENTS;
                default -> {
                }
                }
            }
        }
        return result;
    }
}
