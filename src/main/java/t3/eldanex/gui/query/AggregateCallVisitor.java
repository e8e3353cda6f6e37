/*
 * Turns an aggregate call found in a parsed script into a list of stages plus an options map, and
 * hands the result or any failure to the shared reader. visitCallExpression accepts an array of
 * stage object literals, optionally followed by an options object, or stages passed as separate
 * object-literal arguments; any other shape is reported as an error. Each stage must be an object
 * with a single property, and stages kept in a disabled-stages variable are put back, switched
 * off, at their recorded positions. visitArrayLiteral collects array literals passed as call
 * arguments. After the visit, findAggregateArray picks one from the declared variables or those
 * collected arrays for parseAggregateStages.
 */
package t3.eldanex.gui.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.antlr.v4.runtime.ParserRuleContext;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.pmw.tinylog.Logger;

import t3.eldanex.gui.options.collation.CollationCaseFirst;
import t3.eldanex.gui.options.collation.CollationLocales;
import app.utils.DocumentMessages;
import t3.utils.script.parser.tree.ScriptParser.ArgumentsContext;
import t3.utils.script.parser.tree.ScriptParser.ArrayLiteralExpressionContext;
import t3.utils.script.parser.tree.ScriptParser.CallExpressionContext;
import t3.utils.script.parser.tree.ScriptParser.LiteralExpressionContext;
import t3.utils.script.parser.tree.ScriptParser.ObjectLiteralContext;
import t3.utils.script.parser.tree.ParseTreeUtils;
import t3.utils.script.parser.tree.ScriptParser.PropertyAssignmentContext;
import t3.utils.script.parser.tree.ScriptTreeVisitor;

public class AggregateCallVisitor extends ScriptTreeVisitor {

    /**
     * Array literals that are direct call arguments, filled by visitArrayLiteral in visit order
     * and scanned by findAggregateArray afterwards.
     */
    List<ArrayLiteralExpressionContext> pendingStages = new ArrayList<>();
    final AggregateQueryReader context;

    AggregateCallVisitor(AggregateQueryReader context) {
        super(context.tokens);
        this.context = context;
    }

    @Override
    protected void visitCallExpression(CallExpressionContext call) {

        // A call whose callee text is exactly db.runCommand is only logged, so neither onAggregate
        // nor onError is called for it.
        if (call.expression().getText().equals("db.runCommand")) {
            Logger.warn("found a db.runCommand call(.) ignoring...");
            return;
        }

        // The collection name is normalized before it is used in logs, in the result and in error
        // reports.
        String collectionName = DocumentMessages.normalizeName(getReceiverName(call, "aggregate"));

        try {
            List<?> aggregateArgs = getArguments(call);
            List<ObjectLiteralContext> stages = null;
            Map aggregateOptions = Collections.emptyMap();

            // An aggregate call with no arguments still reaches onAggregate, with an empty list
            // that appendDisabledStages may then fill.
            if (aggregateArgs.isEmpty()) {
                Logger.debug("empty aggregate command");
                stages = Collections.emptyList();

            } else if (aggregateArgs.get(0) instanceof ArrayLiteralExpressionContext) {

                Logger.debug("db.{0}.aggregate( [array], <possible options>)", collectionName);

                // Only the second argument is read as options, e.g. aggregate([...],
                // {allowDiskUse: true}) has two arguments, so index 1 is used.
                final OptionalInt optionsParamIndex = aggregateArgs.size() > 1 ? OptionalInt.of(1) : OptionalInt.empty();

                if (optionsParamIndex.isPresent()) {
                    try {
                        // A second argument that is not an object literal fails the cast and is
                        // rethrown as IllegalArgumentException, which the outer catch reports.
                        // Options are unwrapped first, so collation checks see unquoted keys and
                        // string values.
                        aggregateOptions = unwrapOptions(objectToMap((ObjectLiteralContext) aggregateArgs.get(optionsParamIndex.getAsInt())));
                        // validateCollation reports the problems it finds through onError instead
                        // of throwing, so parsing continues and onAggregate can still be called.
                        validateCollation(aggregateOptions, collectionName);
                        Logger.debug("aggregate options found");
                    } catch (ClassCastException e) {
                        throw new IllegalArgumentException("2nd argument (options) should be an object literal", e);
                    }
                }

                List<?> rawStages = getElements((ArrayLiteralExpressionContext) aggregateArgs.get(0));

                try {
                    // The cast fails on the first element that is not an object literal, and the
                    // whole call is then reported as an error.
                    stages = rawStages.stream().map(ObjectLiteralContext.class::cast).collect(Collectors.toList());
                } catch (ClassCastException e) {
                    throw new IllegalArgumentException("all stages must be object literals", e);
                }

                // Arguments after the second are logged and otherwise ignored.
                if (aggregateArgs.size() > 2) {
                    Logger.warn("db.{0}.aggregate([stages], {options}, more args): extra args ignored", collectionName);
                }
            } else if (aggregateArgs.stream().allMatch(ObjectLiteralContext.class::isInstance)) {
                Logger.debug("db.{0}.aggregate({stage 1 obj}, {stage 2 obj}...", collectionName);
                stages = aggregateArgs.stream().map(ObjectLiteralContext.class::cast).collect(Collectors.toList());
            } else {
                // Other argument shapes, for example a string as the first argument, are rejected.
                throw new IllegalArgumentException("invalid aggregate call signature, wrong arguments");
            }

            if (stages == null) {
                throw new NullPointerException("no stages found");
            }

            // Every parsed stage is enabled; disabled ones are inserted afterwards at their own
            // positions.
            var mappedStages = stages.stream().map(stage -> toStage(stage, true)).collect(Collectors.toList());
            appendDisabledStages(mappedStages);

            context.onAggregate(collectionName, mappedStages, toJavaMap(aggregateOptions));

        } catch (Exception ex) {

            // Any exception from the steps above, including the single-property check in toStage,
            // becomes one AggregateParseError for this collection and does not propagate.
            context.onError(new AggregateParseError(context, collectionName, ex));
        }

    }

    @Override
    public void visitArrayLiteral(ArrayLiteralExpressionContext arrayLiteral) {

        super.visitArrayLiteral(arrayLiteral);

        // Only array literals that are direct arguments of a call are kept, and of those only the
        // ones for which ParseTreeUtils.getCallType returns 7.
        if (arrayLiteral.getParent() instanceof ArgumentsContext) {

            if (ParseTreeUtils.getCallType(arrayLiteral) != 7) {
                return;
            }

            pendingStages.add(arrayLiteral);
        }
    }

    /**
     * Converts stages the same way as the array form of visitCallExpression, but without options.
     * A failure is logged and null is returned instead of an error report, so callers must check
     * for null.
     */
    protected List<AggregationStage> parseAggregateStages(ArrayLiteralExpressionContext aggregateArray) {
        List<ObjectLiteralContext> stages = null;

        try {

            final List<?> rawStages = getElements(aggregateArray);

            try {
                stages = rawStages.stream().map(ObjectLiteralContext.class::cast).collect(Collectors.toList());
            } catch (ClassCastException e) {
                throw new IllegalArgumentException("all stages must be object literals", e);
            }

            if (stages == null) {
                throw new NullPointerException("no stages found");
            }

            var mappedStages = stages.stream().map(stage -> toStage(stage, true)).collect(Collectors.toList());
            appendDisabledStages(mappedStages);

            return mappedStages;

        } catch (Exception ex) {
            Logger.warn("Unable to parse aggregation query: ", ex);
            return null;
        }

    }

    /**
     * Declared variables are searched before pendingStages, and within each source the first array
     * accepted by isCandidate is returned; null means no candidate was found.
     */
    protected ArrayLiteralExpressionContext findAggregateArray() {

        if (MapUtils.isNotEmpty(variables)) {
            for (ParserRuleContext node : variables.values()) {
                if (node instanceof ArrayLiteralExpressionContext && isCandidate((ArrayLiteralExpressionContext) node)) {
                    return (ArrayLiteralExpressionContext) node;
                }
            }
        }

        if (CollectionUtils.isNotEmpty(pendingStages)) {
            for (ArrayLiteralExpressionContext candidate : pendingStages) {
                if (isCandidate(candidate)) {
                    return candidate;
                }
            }
        }

        return null;
    }

    /**
     * Copies the options recursively, unquoting string keys and string-literal values at every
     * nesting level. LinkedHashMap keeps the source key order, and any other value is copied
     * unchanged.
     */
    private Map<Object, Object> unwrapOptions(Map<?, ?> rawAggregateOptions) {
        final Map<Object, Object> options = new LinkedHashMap<>();

        for (Map.Entry<?, ?> e : rawAggregateOptions.entrySet()) {
            Object key = e.getKey();

            if (key instanceof String) {
                key = unescapeString((String) key);
            }

            Object value = e.getValue();

            if (value instanceof Map) {
                value = unwrapOptions((Map<?, ?>) value);
            } else if (value instanceof LiteralExpressionContext) {
                LiteralExpressionContext expressionContext = (LiteralExpressionContext) value;

                if (expressionContext.literal().stringLiteral() != null) {
                    value = unescapeString(expressionContext.literal().stringLiteral().getText());
                }
            }

            options.put(key, value);
        }

        return options;
    }

    /**
     * ECMAScript escapes are resolved only when unquote returned something shorter than its input,
     * meaning quotes were removed; other text is returned as unquote gave it.
     */
    private String unescapeString(String value) {
        final String escaped = unquote(value);

        if (escaped.length() < value.length()) {
            return StringEscapeUtils.unescapeEcmaScript(escaped);
        }

        return escaped;
    }

    /**
     * A stage object must have exactly one property. Its unquoted key becomes the stage name and
     * its value goes through AggregateQueryReader.convertValue; for example {$match: {}, $limit:
     * 1} throws IllegalStateException.
     */
    protected AggregationStage toStage(ObjectLiteralContext stageObject, boolean enabled) {
        final List<PropertyAssignmentContext> pairs = ParseTreeUtils.getProperties(stageObject, tokens);
        
        if (pairs.size() != 1) {
            throw new IllegalStateException("all stages should have exactly one element");
        }

        PropertyAssignmentContext keyVal = pairs.get(0);
        return new AggregationStage(unquote(keyVal.key), AggregateQueryReader.convertValue(keyVal.value), enabled);
    }

    /**
     * Takes one defined variable among AggregateQueryReader.DISABLED_STAGES_VARIABLES; when none
     * is defined, the list is left as it is.
     */
    protected void appendDisabledStages(final List<AggregationStage> stages) {

        Optional<?> disabledStages = AggregateQueryReader.DISABLED_STAGES_VARIABLES.stream()
                .map(this::findVariable)
                .filter(Objects::nonNull)
                .findAny();

        if (!disabledStages.isPresent()) {
            return;
        }

        ParserRuleContext disabledStagesExpression = (ParserRuleContext) disabledStages.get();

        // A disabled-stages value that is not an array literal is logged and ignored.
        if (!(disabledStagesExpression instanceof ArrayLiteralExpressionContext)) {
            Logger.debug("{0} is expected to be of type ArrayLiteralExpressionContext but is {1} Ignoring...\n{2}",
                    "__3tsoftwarelabs_disabled_aggregation_stages", disabledStagesExpression.getClass(),
                    ParseTreeUtils.getText(disabledStagesExpression, tokens));
            return;
        }

        final List<?> args = getElements((ArrayLiteralExpressionContext) disabledStagesExpression);

        // Entries are kept only if they are object literals with a stage property and a source
        // that is an object literal; all others are dropped without notice. Duplicate property
        // names in one entry make toMap throw, and that exception reaches the caller.
        final List<Map<String, ParserRuleContext>> disabledObjects = args
                .stream().filter(ObjectLiteralContext.class::isInstance)
                .map(ObjectLiteralContext.class::cast)
                // parse instead of making assumptions and type casting
                .map(object -> {
                    final List<PropertyAssignmentContext> elements = ParseTreeUtils.getProperties(object, tokens);
                    final Map<String, ParserRuleContext> map = elements.stream().collect(Collectors.toMap(property -> property.key, property -> property.valueContext.expression()));
                    Logger.debug("Parsing disabled stage: {0}", ParseTreeUtils.getText(map.get("source"), tokens));
                    return map;
                })
                .filter(m -> m.containsKey("stage"))
                .filter(m -> m.get("source") instanceof ObjectLiteralContext)
                .collect(Collectors.toList());

        disabledObjects.stream()
                .forEach(disabledStage -> {
                    try {
                        // The stage text is a 1-based position. It is shifted to 0-based and
                        // clamped to 0..size: with 3 stages, stage 2 gives index 1, stage 0 or -5
                        // gives 0, and stage 10 gives 3, the end. Entries are inserted in list
                        // order, so each insertion shifts the ones after it. A non-integer stage
                        // is logged and that entry skipped.
                        final int index = Integer.parseInt(ParseTreeUtils.getText(disabledStage.get("stage"), tokens));
                        final int adjustedIndex = Math.min(Math.max(0, index - 1), stages.size());
                        stages.add(adjustedIndex, toStage((ObjectLiteralContext) disabledStage.get("source"), false));
                    } catch (NumberFormatException nfe) {
                        Logger.debug("Error while parsing disabled stages, 'index' is not a parsable integer {0}", nfe);
                    }
                });

    }

    /**
     * When a collation entry exists, the four flag options must be Boolean, locale must be among
     * CollationLocales.LOCALES after quotes are stripped, strength must be an Integer, and
     * caseFirst must be a String accepted by CollationCaseFirst.hasCaseFirst. Each problem is
     * reported to onError on its own, so one call can report several errors.
     */
    private void validateCollation(Map options, String collectionName) {
        if (options.containsKey("collation")) {
            Map<String, Object> collation = (HashMap<String, Object>) toJavaMap(options).get("collation");

            Stream.of("normalization", "caseLevel", "numericOrdering", "backwards")
                    .forEach(booleanOptionName -> {
                        if (collation.containsKey(booleanOptionName)
                                && !(collation.get(booleanOptionName) instanceof Boolean)) {
                            context.onError(new AggregateParseError(context, collectionName,
                                    new IllegalArgumentException("Wrong collation option type for `"
                                            + booleanOptionName + "`. Was: "
                                            + collation.get(booleanOptionName).getClass().getSimpleName()
                                            + ", expected: Boolean.")));
                        }
                    });

            if (collation.containsKey("locale")) {
                final String localeValue = DocumentMessages.stripQuotes(collation.get("locale").toString());

                if (!CollationLocales.LOCALES.containsValue(localeValue)) {
                    context.onError(new AggregateParseError(context, collectionName,
                            new IllegalArgumentException(
                                    "Unsupported locale in collation options. (" + collation.get("locale"))));
                }
            }

            if (collation.containsKey("strength")
                    && !(collation.get("strength") instanceof Integer)) {
                context.onError(new AggregateParseError(context, collectionName,
                        new IllegalArgumentException("Wrong collation option type. Was: "
                                + collation.get("strength").getClass().getSimpleName()
                                + ", expected: Integer.")));
            }

            if (collation.containsKey("caseFirst")) {
                if (collation.get("caseFirst") instanceof String) {
                    if (!CollationCaseFirst.hasCaseFirst((String) collation.get("caseFirst"))) {
                        context.onError(new AggregateParseError(context, collectionName,
                                new IllegalArgumentException(
                                        "Illegal argument"
                                        + " for caseFirst collation option."
                                        + " Was: " + collation.get("caseFirst")
                                        + ", expected: upper|lower|off.")));
                    }
                } else {
                    context.onError(new AggregateParseError(context, collectionName,
                            new IllegalArgumentException(
                                    "Illegal argument for caseFirst collation option."
                                    + " Was: " + collation.get("caseFirst") + ", expected: upper|lower|off.")));
                }
            }
        }
    }

}
