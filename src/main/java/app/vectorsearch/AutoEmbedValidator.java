/*
 * Checks a list of auto-embed fields in order and reports only the first failure found. For each
 * field it checks the path, then whether the path repeats an earlier one, then whether the model
 * is missing or the dimensions are not allowed. One set of seen paths is shared across all fields,
 * so a duplicate is reported at its second occurrence. When there is more than one field, the
 * message gets a one-based field prefix.
 */
package app.vectorsearch;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

final class AutoEmbedValidator {

  Optional<ValidationError> validate(final List<AutoEmbedField> fields) {
    // An empty list yields an error with no field index, and it is returned before any prefixing.
    if (fields.isEmpty()) {
      return Optional.of(ValidationError.of("At least one autoEmbed field is required.", IndexErrorCode.OTHER));
    }

    final boolean multiple = fields.size() > 1;
    final Set<String> seenPaths = new HashSet<>();
    for (int i = 0; i < fields.size(); i++) {
      final Optional<ValidationError> error = checkField(fields.get(i), i, seenPaths);
      if (error.isPresent()) {
        // Only prefix the field number when there's more than one field.
        return multiple ? error.map(e -> e.withMessage(withFieldPrefix(e))) : error;
      }
    }
    return Optional.empty();
  }

  private Optional<ValidationError> checkField(final AutoEmbedField field, final int i, final Set<String> seenPaths) {
    final Optional<ValidationError> pathError = IndexValidator.filterPathProblem(field.getPath())
        .map(problem -> new ValidationError("Text path " + problem, IndexErrorCode.TEXT_PATH, i));
    if (pathError.isPresent()) {
      return pathError;
    }
    // add returns false for a path already seen; since AutoEmbedField trims paths, " a" and "a"
    // count as the same.
    if (!seenPaths.add(field.getPath())) {
      return Optional.of(new ValidationError(
          "Text path '" + field.getPath()
              + "' is used by more than one autoEmbed field.",
          IndexErrorCode.TEXT_PATH, i));
    }
    return checkModelAndDimensions(field, i);
  }

  private Optional<ValidationError> checkModelAndDimensions(final AutoEmbedField field, final int i) {
    if (field.getModel().isEmpty()) {
      return Optional.of(new ValidationError("Embedding model is required.", IndexErrorCode.MODEL, i));
    }
    // Absent dimensions pass; only a present value outside ALLOWED_DIMENSIONS fails.
    if (field.getNumDimensions()
        .filter(dims -> !VectorIndexSpec.ALLOWED_DIMENSIONS.contains(dims)).isPresent()) {
      return Optional.of(new ValidationError(
          "Dimensions must be one of " + VectorIndexSpec.ALLOWED_DIMENSIONS + ".",
          IndexErrorCode.DIMENSIONS, i));
    }
    return Optional.empty();
  }

  /** Prefixes the message with the one-based field number, lower-casing its first letter. */
  private static String withFieldPrefix(final ValidationError error) {
    final String message = error.getMessage();
    // Example: an error at index 1 reading "Embedding model is required." becomes "AutoEmbed field
    // 2: embedding model is required.".
    return "AutoEmbed field " + (error.getIndex() + 1) + ": " + Character.toLowerCase(message.charAt(0))
        + message.substring(1);
  }

}
