package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.bson.types.Decimal128;
import org.pmw.tinylog.Logger;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.task.CancellableTask;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.task.Notifier;
import t3.masking.DataMaskingUtil;
import t3.utils.document.DocumentAttribute;
import t3.utils.document.DocumentNode;
import t3.utils.document.FieldType;
import t3.utils.sqlexport.types.MongoType;
import t3.utils.sqlexport.types.SqlType;

/**
 * Helper for data masking
 */
public class MaskingHelper {
    /**
     * Type sets used when matching fields to masking techniques.
     */
    final static Set singleValueTypes = new HashSet<>(Collections.singletonList(SqlType.BOOLEAN));
    final static Set numericTypes = new HashSet(Arrays.asList(
        SqlType.DOUBLE, SqlType.DECIMAL128, SqlType.INT32, SqlType.INT64
    ));
    final static Set supportedTechniqueTypes = new HashSet<>(DataMaskingUtil.getSupportedTechniques());
    final static Set stringTypes = new HashSet<>(Collections.singletonList(SqlType.STRING));

    private MaskingHelper() {
    }

    /**
     * The defined masking techniques matching the specified field type
     *
     * @param type the field type to match
     *
     * @return the list of defined data masking techniques or an empty list if no technique is defined for the specified
     *         field type
     */
    public static List techniquesFor(final MongoType type) {
        // The result is unmodifiable; an unmatched type gives an empty list.
        return EnumSet.allOf(MaskingType.class).stream()
            .filter(technique -> technique.getSupportedTypes().contains(type))
            .collect(Collectors.toUnmodifiableList());
    }

    /**
     * Get a data masking technique by description
     * @param description the description to search for
     * @return the technique entry by the specified description or an empty optional if no match is found
     */
    public static Optional fromString(final String description) {
        // Matching is exact and case-sensitive; a null description matches nothing.
        return EnumSet.allOf(MaskingType.class)
            .stream()
            .filter(technique -> technique.getDescription().equals(description))
            .findFirst();
    }

    /**
     * Log that the field has not been modified if the old and new values are equal
     *
     * Only performed when warning is requested. Two null values also count as unmodified.
     *
     * @param document the document the field belongs to
     * @param field the field that is checked
     * @param oldValue the old value
     * @param newValue the new value
     * @param warnWhenNotMasked warn when the value is not masked
     * @param log defines the log outputs
     */
    static void applyIfUnchanged(final DocumentAttribute document, final DocumentNode field, final Object oldValue,
                                 final Object newValue, final boolean warnWhenNotMasked, final Notifier log) {
        // Two nulls count as unmodified only when warnings are requested.
        if (oldValue == null && newValue == null && warnWhenNotMasked) {
            logUnchanged(document, field, log);
            return;
        }

        if (oldValue == null) {
            return;
        }

        // A warning is logged only for a non-null old value that equals the new one.
        if (oldValue.equals(newValue) && warnWhenNotMasked) {
            logUnchanged(document, field, log);
        }
    }

    private static void logUnchanged(final DocumentAttribute document, final DocumentNode field, final Notifier log) {
        // Without an _id there is nothing to identify the document by, so no entry is logged.
        final var id = findIdField(document);
        if (id.isEmpty()) {
            return;
        }

        final var value = ((DocumentNode)id.get()).getValue();

        log.add(LogEntry.describe(
            "Original value of field '" + field.getName() + "' has not been modified.",
            value == null ? "null" : value.toString()
        ));
    }

    private static Optional findIdField(final DocumentAttribute document) {
        return Optional.ofNullable(document.getChild("_id"));
    }

    /**
     * Attempt to mask the field using the specified visitor
     *
     * @param document the document to mask
     * @param visitor masking details
     * @param task the data masking task
     * @param shuffler queues field value pair for shuffling
     */
    static void maskField(final DocumentAttribute document, final MaskingVisitor visitor, final CancellableTask task,
                          final ShufflingBatch shuffler) {
        maskFieldChecked(document, visitor, task, shuffler);
    }

    private static void maskFieldChecked(final DocumentAttribute document, final MaskingVisitor visitor,
                                         final CancellableTask task, final ShufflingBatch shuffler) {
        final Optional fieldCandidate = DataMaskingUtil.findField(document, visitor);
        if (fieldCandidate.isEmpty()) {
            return;
        }

        final DocumentNode field = (DocumentNode)fieldCandidate.get();
        final Object oldValue = field.getValue();
        // Rules are looked up by the field's type; a type without a rule is logged against the
        // document _id.
        final Optional rule = visitor.getRule(field.getType());
        if (rule.isEmpty()) {
            final var id = findIdField(document);
            // Without an _id the entry goes to the general logger, not the task log.
            if (id.isEmpty()) {
                Logger.warn("Document does not have an _id field");
                return;
            }

            final var value = ((DocumentNode)id.get()).getValue();

            //  No rule available. Write message to log
            task.getLog().add(LogEntry.describe(
                "Field '" + field.getName() + "' is of type '" + field.getType().getDescription() +
                    "'. No masking rule set for this type.",
                value == null ? "null" : value.toString()
            ));

            return;
        }

        final FieldMasking fieldMasking = (FieldMasking)rule.get();
        final MaskingType maskingType = fieldMasking.getMasking();

        // Shuffled fields are only queued here; their values change later, when the batch starts.
        if (maskingType == MaskingType.SHUFFLING) {
            shuffler.add(field, field.getValue());
        } else {
            maskingType.apply(document, field, fieldMasking);
            applyIfUnchanged(document, field, oldValue, field.getValue(), fieldMasking.isWarnWhenNotMasked(),
                             task.getLog());
        }
    }

    static ShufflingBatch createShuffler() {
        final ShufflingBatch shuffler = new ShufflingBatch();

        // Each shuffled value is written back to its field through this listener.
        shuffler.addListener((BiConsumer<DocumentNode, Object>)DocumentNode::setValue);

        return shuffler;
    }

    /**
     * Find the document to which the field belongs
     *
     * @param field the field to search for
     *
     * @return the document the field belongs to
     */
    static DocumentAttribute findDocument(final DocumentNode field) {
        DocumentNode cursor = field;

        while (cursor != null) {
            final DocumentAttribute document = cursor.getAttribute();

            if (document != null) {
                return document;
            }

            cursor = cursor.getParent();
        }

        return null;
    }

    /**
     * Stores the number as the field's own type. Other types leave the field unchanged. Decimal
     * values are parsed from toString, so a double such as 0.1 keeps its full binary expansion.
     */
    private static void setNumericValue(final DocumentNode field, final Number newValue, final FieldType type) {
        if (type == FieldType.NUMBER_INT) {
            field.setValue(newValue.intValue());
        } else if (type == FieldType.NUMBER_LONG) {
            field.setValue(newValue.longValue());
        } else if (type == FieldType.NUMBER) {
            field.setValue(newValue.doubleValue());
        } else if (type == FieldType.NUMBER_DECIMAL) {
            field.setValue(Decimal128.parse(newValue.toString()));
        }
    }
}
