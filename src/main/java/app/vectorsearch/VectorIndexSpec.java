package app.vectorsearch;

import java.util.List;

/**
 * Input data for one vector index: its name, the auto-embedded text fields, and the filter paths.
 * It has no knowledge of the Document format sent to the server, which is assembled by
 * {@link VectorIndexDefinitionBuilder}.
 *
 * <p>The name and each filter path are trimmed, and empty filter paths are dropped.
 */
public final class VectorIndexSpec {

  /** The embedding dimensions allowed for an autoEmbed field. */
  public static final List<Integer> ALLOWED_DIMENSIONS = List.of(256, 512, 1024, 2048);

  private final String name;
  private final List<AutoEmbedField> fields;
  private final List<String> filterPaths;

  public VectorIndexSpec(final String name,
      final List<AutoEmbedField> fields,
      final List<String> filterPaths) {
    this.name = trimOrEmpty(name);
    // Null becomes an empty list, which AutoEmbedValidator rejects.
    this.fields = fields == null ? List.of() : List.copyOf(fields);
    this.filterPaths = trimNonEmpty(filterPaths);
  }

  public String getName() {
    return name;
  }

  public List<AutoEmbedField> getFields() {
    return fields;
  }

  public List<String> getFilterPaths() {
    return filterPaths;
  }

  private static String trimOrEmpty(final String value) {
    return value == null ? "" : value.trim();
  }

  private static List<String> trimNonEmpty(final List<String> values) {
    if (values == null) {
      return List.of();
    }
    // Order is kept and duplicate paths are not removed.
    return values.stream().map(VectorIndexSpec::trimOrEmpty).filter(value -> !value.isEmpty()).toList();
  }
}
