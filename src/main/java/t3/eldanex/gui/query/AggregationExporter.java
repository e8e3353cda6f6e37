/*
 * Turns an aggregation definition into shell-style script text using an IndentedWriter that
 * appends into one StringBuilder. Disabled stages are written first, into a separate array
 * variable, so they stay in the script without running. Enabled stages then become the pipeline
 * argument of a db.getCollection(...).aggregate(...) call, followed by an options object and a
 * trailer comment. Each stage and option is wrapped as a PrintableElement lambda and passed to
 * printSeparated together with a separator callback.
 */
package t3.eldanex.gui.query;

import com.mongodb.client.model.Collation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.BsonValue;
import org.bson.Document;
import org.pmw.tinylog.Logger;

import app.utils.DocLinks;
import app.utils.DocumentUtils;
import t3.utils.text.Escapers;
import app.utils.InvalidCollationStrengthException;

public class AggregationExporter {

    /**
     * Stage comments use each stage's own number field, not its position in the filtered list, so
     * the numbers printed come from the stage objects themselves.
     */
    public static String toScript(AggregationDefinition definition) {
        final StringBuilder builder = new StringBuilder();
        final IndentedWriter writer = new IndentedWriter(builder);

        // The stage list is filtered twice, once per group. When no stage is disabled, the whole
        // variable block is left out.
        List<AggregationStage> disabledStages = definition.getStages().stream()
                .filter(stage -> !stage.isEnabled())
                .collect(Collectors.toList());

        if (!disabledStages.isEmpty()) {
            writer.append("// Stages that have been excluded from the aggregation pipeline query").newline();
            writer.append("__3tsoftwarelabs_disabled_aggregation_stages");
            // The array opens with a newline so the first entry starts on its own line. The
            // separator callback puts a comma and a blank line between entries.
            writer.append(" = ").printBlock("[", w -> {
                w.newline()
                        .printSeparated(
                                disabledStages.stream()
                                        .map(AggregationExporter::disabledStageEntry)
                                        .collect(Collectors.toList()),
                                ln -> ln.append(",").newline().newline());
            }, "]")
                    .newline().newline();
        }

        List<AggregationStage> enabledStages = definition.getStages().stream()
                .filter(s -> s.isEnabled())
                .collect(Collectors.toList());
        // The collection name goes through the JavaScript escaper before it is placed between
        // double quotes in the generated call.
        writer.append("db.getCollection(\"" + Escapers.JAVASCRIPT.escape(definition.getCollectionName()) + "\")")
                .append(".aggregate")
                .printBlock("(", w -> {
                    w.newline();
                    // An empty or fully disabled stage list still produces a complete call, by
                    // writing an empty array literal as the pipeline.
                    if (enabledStages.isEmpty()) {
                        w.append("[ ]"); // Fetch all documents
                    } else {
                        w.append("// Pipeline").newline();
                        w.printBlock("[",
                                ww -> {
                                    ww.printSeparated(
                                            enabledStages.stream()
                                                    .map(AggregationExporter::pipelineStageEntry)
                                                    .collect(Collectors.toList()),
                                            ln -> ln.append(",").newline().newline());
                                },
                                "]");
                    }
                    // The options object is written even when buildOptions returns an empty list,
                    // so the call always gets a second argument, possibly an empty pair of braces.
                    w.append(",").newline().newline();
                    w.append("// Options").newline()
                            .printBlock("{",
                                    ww -> {
                                        ww.printSeparated(buildOptions(definition),
                                                ln -> ln.append(",").newline().newline());
                                    },
                                    "}");
                    w.newline().newline().append(
                            "// Created with Studio 3T, the IDE for MongoDB - " + DocLinks.WEBSITE)
                            .newline();
                }, ");");
        return builder.toString();
    }

    /**
     * Returns one PrintableElement per recognised option, in the fixed order allowDiskUse, collation,
     * hint. Other keys in the options map are ignored.
     */
    @SuppressWarnings("rawtypes")
    private static List buildOptions(AggregationDefinition definition) {
        List result = new ArrayList();
        // Assumes a non-null options map. When none of the three keys is present, the method
        // returns the empty list early. The checks below would give the same result, so this only
        // skips work.
        if (!definition.getOptions().containsKey("allowDiskUse")
                && !definition.getOptions().containsKey("collation")
                && !definition.getOptions().containsKey("hint")) {
            return result;
        }
        if (definition.getOptions().containsKey("allowDiskUse")) {
            // The raw map value is appended as it is, with no conversion or quoting.
            result.add((PrintableElement) w -> {
                w.append("allowDiskUse")
                        .append(": ")
                        .append(definition.getOptions().get("allowDiskUse"));
            });
        }
        if (definition.getOptions().containsKey("collation")) {
            result.add((PrintableElement) w -> {
                // The nested collation value is cast to a Map, copied into a Document and
                // converted to a driver Collation object.
                w.append("collation").append(": ").printBlock("{", collationWriter -> {
                    Collation collation = null;
                    try {
                        collation = DocumentUtils.toCollation(new Document((Map) definition
                                .getOptions().get("collation")));
                    } catch (InvalidCollationStrengthException e) {
                        // On an invalid strength the error is logged and the lambda returns. The
                        // surrounding block is still written, but with no fields inside it.
                        Logger.error(
                                "[Aggregation Editor] Unexpected error when parsing collation options from CollationOptionsComposite.");
                        return;
                    }

                    // Each non-null collation field becomes one text line. Enum-backed text values
                    // are quoted, and booleans and numbers are not. For example, a collation with
                    // only locale fr and caseLevel true yields the lines locale: "fr" and
                    // caseLevel: true.
                    List<String> printableOptions = new ArrayList<>();

                    Optional.ofNullable(collation.getLocale())
                            .ifPresent(locale -> printableOptions
                                    .add("locale: \"" + locale + "\""));

                    Optional.ofNullable(collation.getStrength())
                            .ifPresent(strength -> printableOptions
                                    .add("strength: " + strength.getIntRepresentation()));

                    Optional.ofNullable(collation.getCaseLevel())
                            .ifPresent(caseLevel -> printableOptions
                                    .add("caseLevel: " + caseLevel));

                    Optional.ofNullable(collation.getCaseFirst())
                            .ifPresent(caseFirst -> printableOptions
                                    .add("caseFirst: \"" + caseFirst
                                            .getValue() + "\""));

                    Optional.ofNullable(collation.getNumericOrdering())
                            .ifPresent(numericOrdering -> printableOptions
                                    .add("numericOrdering: " + numericOrdering));

                    Optional.ofNullable(collation.getAlternate())
                            .ifPresent(alternate -> printableOptions
                                    .add("alternate: \"" + alternate
                                            .getValue() + "\""));

                    Optional.ofNullable(collation.getMaxVariable())
                            .ifPresent(maxVariable -> printableOptions
                                    .add("maxVariable: \"" + maxVariable
                                            .getValue() + "\""));

                    Optional.ofNullable(collation.getBackwards())
                            .ifPresent(backwards -> printableOptions
                                    .add("backwards: " + backwards));

                    Optional.ofNullable(collation.getNormalization())
                            .ifPresent(normalization -> printableOptions
                                    .add("normalization: " + normalization));

                    // Collation fields are joined by a comma and a single newline, unlike the
                    // blank-line separator used between top-level options.
                    collationWriter.printSeparated(printableOptions.stream()
                            .map(PrintableElement::fromText)
                            .collect(Collectors.toList()),
                            x -> x.append(",").newline());
                }, "}");
            });
        }
        if (definition.getOptions().containsKey("hint")) {
            // The hint is normalised to a BsonValue. A string hint is written quoted, and a
            // document hint is written as its JSON text.
            BsonValue hint = DocumentUtils
                    .toBsonValue(definition
                            .getOptions().get("hint"));

            String hintText = null;
            if (hint instanceof BsonString) {
                hintText = String.format("\"%s\"", ((BsonString) hint).getValue() );
            } else if (hint instanceof BsonDocument){
                hintText = ((BsonDocument) hint).toJson();
            }

            // Any other hint type gives no text, so the hint option is left out of the output.
            if (hintText != null) {
                // Copied into an effectively final local so the lambda can capture it.
                String finalHintText = hintText;
                result.add((PrintableElement) w -> {
                    w.append("hint: ")
                            .append(finalHintText);
                });
            }
        }
        return result;
    }

    /**
     * Writes an excluded stage as an object holding a comment line, its stage number and a source
     * object with the operator and its body. For example, a disabled stage numbered 2 starts with
     * "// Stage 2 - excluded", then "stage: 2,  source: {".
     */
    private static PrintableElement disabledStageEntry(AggregationStage s) {
        return w -> {
            w.printBlock("{", ww -> {
                ww.append("// Stage ")
                        .append(s.number).append(" - excluded").newline()
                        .append("stage")
                        .append(": ").append(s.number).append(",  ")
                        .append("source")
                        .append(": ").printBlock("{", www -> {
                            www.append(s.getOperatorName()).append(": ");
                            writeStageDocument(www, s);
                        }, "}");
            }, "}");
        };
    }

    /**
     * Writes an enabled stage as a "// Stage n" comment followed by braces that hold the operator
     * name and its body.
     */
    private static PrintableElement pipelineStageEntry(AggregationStage s) {
        return w -> {
            w.append("// Stage ").append(s.number).newline();
            w.printBlock("{", ww -> {
                ww.append(s.getOperatorName()).append(": ");
                writeStageDocument(ww, s);
            }, "}");
        };
    }

    /**
     * Writes the stage body from the text of its detail lines, one per line, joined by single
     * newlines.
     */
    private static void writeStageDocument(IndentedWriter w, AggregationStage s) {
        List<String> lines = s.getDetailLines().stream()
                .map(l -> l.text)
                .collect(Collectors.toList());
        // When the stage has a display name, it is placed before the first body line as a //
        // _NAME: comment, so the name is kept in the script.
        if (s.getDisplayName() != null) {
            lines.add(0, "// _NAME: " + s.getDisplayName());
        }
        w.printSeparated(
                lines.stream()
                        .map(PrintableElement::fromText)
                        .collect(Collectors.toList()),
                IndentedWriter::newline);
    }
}
