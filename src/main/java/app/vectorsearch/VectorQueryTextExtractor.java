package app.vectorsearch;

import java.util.List;
import java.util.Optional;

import org.bson.Document;

import t3.common.oidc.Either;

/** Helpers that read values from the first stage of a search pipeline text. */
public final class VectorQueryTextExtractor {

  private VectorQueryTextExtractor() {
  }

  /** @return the vector query text of the first stage, or "" when there is none. */
  public static String extractQueryText(final String pipelineText) {
    // A parse failure or missing value gives "", never null.
    return parsePipelineStage(pipelineText)
        .map(VectorQueryTextExtractor::extractText)
        .orElse("");
  }

  /** @return the vector path of the first stage, when it is one of the index's paths. */
  public static Optional<String> extractVectorPath(final String pipelineText, final List<String> availablePaths) {
    // A path that is not in availablePaths yields empty.
    return parsePipelineStage(pipelineText)
        .flatMap(VectorQueryTextExtractor::findPath)
        .filter(availablePaths::contains);
  }

  private static Optional<String> findPath(final Document stage) {
    return stage.get("$vectorSearch") instanceof Document vs && vs.get("path") instanceof String path
        ? Optional.of(path) : Optional.empty();
  }

  /** Parses the pipeline and returns its first stage, when it parses to a non-empty list. */
  private static Optional<Document> parsePipelineStage(final String pipelineText) {
    if (pipelineText == null || pipelineText.isBlank()) {
      return Optional.empty();
    }
    // Applies the full PipelineParser rules, so a pipeline with a write stage or a malformed stage
    // yields nothing here.
    final Either<String, List<Document>> parsed = PipelineParser.parse(pipelineText);
    // The isEmpty check is defensive, since parse already returns Left for an empty array.
    return parsed.isLeft() || parsed.getRight().isEmpty() ? Optional.empty()
        : Optional.of(parsed.getRight().get(0));
  }

  private static String extractText(final Document stage) {
    final Object vs = stage.get("$vectorSearch");
    if (vs instanceof Document doc) {
      return extractTextQuery(doc);
    }
    // A parsed stage has exactly one operator, so at most one of these branches can match.
    final Object rf = stage.get("$rankFusion");
    if (rf instanceof Document doc) {
      return extractFromRankFusion(doc);
    }
    return "";
  }

  private static String extractFromRankFusion(final Document doc) {
    if (!(doc.get("input") instanceof Document input)) {
      return "";
    }
    if (!(input.get("pipelines") instanceof Document pipelines)) {
      return "";
    }
    // Only the first list-valued sub-pipeline is read, even when it holds no text and a later one
    // does.
    for (Object value : pipelines.values()) {
      if (value instanceof List pipeline) {
        return extractFromPipelines(pipeline);
      }
    }
    return "";
  }

  private static String extractFromPipelines(final List pipeline) {
    // Only the first stage of the sub-pipeline is inspected.
    if (pipeline.isEmpty() || !(pipeline.get(0) instanceof Document first)) {
      return "";
    }
    return first.get("$vectorSearch") instanceof Document vs ? extractTextQuery(vs) : "";
  }

  private static String extractTextQuery(final Document vs) {
    if (!(vs.get("query") instanceof Document query)) {
      return "";
    }
    // Reads query.text; a missing or non-string value gives "".
    return query.get("text") instanceof String text ? text : "";
  }
}
