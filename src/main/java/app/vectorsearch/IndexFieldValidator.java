package app.vectorsearch;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bson.Document;

/**
 * Validates the fields of a search index definition document, reporting the first missing or
 * empty required key with a user-facing message.
 */
final class IndexFieldValidator {

  private static final String TYPE_KEY = "type";

  /** Keys required on every field, checked in this order. */
  private static final List<String> REQUIRED_KEYS = List.of(TYPE_KEY, "path");

  /**
   * Extra keys required for a field depending on its {@code type}, checked after the common keys.
   * Types absent from the map need no extras.
   */
  private static final Map<String, List<String>> TYPE_REQUIRED_FIELDS = Map.of(
      "vector", List.of("numDimensions", "similarity"),
      "autoEmbed", List.of("model", "modality"));

  private IndexFieldValidator() {
  }

  /**
   * @return the first field problem (required subfield missing/empty), or empty when every field
   * passes
   */
  static Optional<String> validateFields(final List<Document> definitionFields) {
    // Fields are checked in order and the first problem wins. Field numbers in messages are
    // one-based.
    return indices(definitionFields)
        .mapToObj(index -> checkField(index + 1, definitionFields.get(index)))
        .flatMap(Optional::stream)
        .findFirst();
  }

  private static java.util.stream.IntStream indices(final List<Document> definitionFields) {
    return java.util.stream.IntStream.range(0, definitionFields.size());
  }

  /** @return the first missing/empty required subfield for one field, or empty when it is valid */
  private static Optional<String> checkField(final int fieldNumber, final Document field) {
    final Object type = field.get(TYPE_KEY);
    // A missing or non-string type gets no type-specific checks. The missing type is itself
    // reported through REQUIRED_KEYS.
    final List<String> typeRequired = type instanceof String t
        ? TYPE_REQUIRED_FIELDS.getOrDefault(t, List.of()) : List.of();

    Optional<String> missing = findMissing(field, REQUIRED_KEYS);
    // Type-specific keys are checked only after the common keys pass, so each field yields at most
    // one message.
    if (missing.isEmpty()) {
      missing = findMissing(field, typeRequired);
    }
    return missing.map(key -> "Field " + fieldNumber + ": \"" + key + "\" is required and must not be empty");
  }

  private static Optional<String> findMissing(final Document field, final List<String> keys) {
    return keys.stream().filter(key -> isBlank(field.get(key))).findFirst();
  }

  private static boolean isBlank(final Object value) {
    // A missing key reads as null. Only null and blank strings count as empty, so 0, false or an
    // empty list pass.
    return value == null || (value instanceof String s && s.isBlank());
  }
}
