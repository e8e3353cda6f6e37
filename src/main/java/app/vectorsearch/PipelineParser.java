package app.vectorsearch;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import t3.common.oidc.Either;
import t3.common.oidc.Left;
import t3.common.oidc.Right;
import t3.utils.conversion.ConversionException;
import app.utils.hex.JsonDocumentReader;
import t3.utils.mongo.json.parse.ProjectionParser;
import t3.utils.json.text.writer.JsonTextWriter;

/**
 * Parses the aggregation <em>pipeline</em> editor: a JSON array of stages
 * ({@code [ {...}, {...} ]}). Each stage is one document in the returned list.
 *
 * <p>It wraps the pipeline text as a value of a {@code pipeline} key inside a
 * document, then parses that document with the shared
 * {@link ProjectionParser}/{@link JsonDocumentReader}.
 *
 * <p>Beyond parsing, it rejects non-array or empty input, stages that are not single-operator
 * documents, and write stages ({@code $out}/{@code $merge}).
 */
public final class PipelineParser {

  static final String EMPTY_INPUT_MESSAGE = "Enter an aggregation pipeline.";
  static final String EXTRA_CONTENT_MESSAGE = "Unexpected content after the pipeline";
  static final String NOT_ARRAY_MESSAGE = "The pipeline must be a non-empty array of stages";
  static final String INVALID_PIPELINE_MESSAGE = "Invalid pipeline";
  static final String WRITE_STAGE_MESSAGE =
      "Pipelines that write results are not supported here. Use the Aggregation Editor.";

  private static final String PIPELINE_KEY = "pipeline";
  private static final Set<String> WRITE_STAGES = Set.of("$out", "$merge");

  private PipelineParser() {}

  /** Parses a pipeline (a JSON array of stages) into its stage documents. */
  public static Either<String, List<Document>> parse(final String text) {
    if (text == null || text.isBlank()) {
      return new Left<>(EMPTY_INPUT_MESSAGE);
    }
    try {
      // The newlines put the user's text on its own lines, one line below where it sits in the
      // editor. For example, editor line 3 is wrapped line 4.
      final String wrapped = "{" + PIPELINE_KEY + ":\n" + text + "\n}";
      return toResult(
          JsonDocumentReader.read(new ProjectionParser().parse(wrapped, false, true, true)));
    } catch (ConversionException ex) {
      // Subtract the wrapper's opening line so the reported line matches the editor.
      final String message = INVALID_PIPELINE_MESSAGE + " (line " + (ex.getLine() - 1) + ", column "
          + ex.getColumn() + "): " + ex.getMessage();
      return new Left<>(message);
    } catch (Exception e) {
      Logger.error(e, "Failed to parse the test pipeline");
      return new Left<>("Could not parse the test pipeline, failed with "
          + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
    }
  }

  /** Serialises the parsed stages to a JSON string. */
  public static String toJsonString(final List<Document> stages) {
    return JsonTextWriter.getInstance().write(toStrictValue(stages));
  }

  /** Recursively copies documents and lists. */
  private static Object toStrictValue(final Object value) {
    if (value instanceof Document document) {
      final Document copy = new Document();
      document.forEach((key, item) -> copy.put(key, toStrictValue(item)));
      return copy;
    }
    if (value instanceof List list) {
      final List<Object> copy = new ArrayList<>(list.size());
      list.forEach(item -> copy.add(toStrictValue(item)));
      return copy;
    }
    return value;
  }

  private static Either<String, List<Document>> toResult(final Document root) {
    // A second key can only come from text after the array, such as "[...], x: 1".
    if (root.size() != 1) {
      return new Left<>(EXTRA_CONTENT_MESSAGE);
    }
    final Object pipeline = root.get(PIPELINE_KEY);
    if (!(pipeline instanceof List<?> list) || list.isEmpty()) {
      return new Left<>(NOT_ARRAY_MESSAGE);
    }
    // Every element is checked here, before the cast below, so that cast cannot fail.
    final int invalidAt = findInvalidStageIndex(list);
    if (invalidAt >= 0) {
      // One-based, matching how the user counts stages.
      return new Left<>("Stage " + (invalidAt + 1) + " must be { $operator: … }");
    }
    final List<Document> stages = list.stream().map(Document.class::cast).toList();
    if (stages.stream().anyMatch(PipelineParser::hasWriteStage)) {
      return new Left<>(WRITE_STAGE_MESSAGE);
    }
    return new Right<>(stages);
  }

  /**
   * Reads the first key only, which is safe because isOperatorStage already required exactly one
   * key.
   */
  private static boolean hasWriteStage(final Document stage) {
    return WRITE_STAGES.contains(stage.keySet().iterator().next());
  }

  /** Returns the index of the first element that is not an {@code { $operator: … }} document. */
  private static int findInvalidStageIndex(final List<?> list) {
    for (int i = 0; i < list.size(); i++) {
      if (!isOperatorStage(list.get(i))) {
        return i;
      }
    }
    return -1;
  }

  private static boolean isOperatorStage(final Object element) {
    // Exactly one key that starts with "$", as in {$match: {...}}. Both {} and {$a: 1, $b: 2}
    // fail.
    return element instanceof Document doc
        && doc.size() == 1
        && doc.keySet().iterator().next().startsWith("$");
  }
}
