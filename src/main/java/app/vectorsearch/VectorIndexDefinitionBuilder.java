package app.vectorsearch;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

/**
 * Builds vector-index payloads for the server. It combines the auto-embedding fields of a
 * {@link VectorIndexSpec} with the filter paths declared next to it and assembles the definition (or
 * a named, ready-to-create index) as a {@link Document}.
 */
public final class VectorIndexDefinitionBuilder {

  /** Builds only the definition, filters included. */
  public Document buildDefinition(final VectorIndexSpec spec) {
    final List<Document> autoEmbedFields = spec.getFields().stream()
        .map(this::autoEmbedField)
        .toList();
    // Auto-embed fields come first, then filters, each in input order.
    return assembleFields(autoEmbedFields, spec.getFilterPaths());
  }

  /** Builds the full index document, including name and type. */
  public Document buildIndex(final VectorIndexSpec spec) {
    // Uses the name as trimmed by VectorIndexSpec.
    return wrapIndex(spec.getName(), buildDefinition(spec));
  }

  /**
   * Appends {@code { type: "filter", path }} for each path to the already-built auto-embed fields,
   * producing {@code { fields: [...] }}.
   */
  private Document assembleFields(final List<Document> autoEmbedFields, final List<String> filterPaths) {
    final List<Document> fields = new ArrayList<>(autoEmbedFields);
    for (String path : filterPaths) {
      // VectorIndexSpec has already trimmed these paths and dropped empty ones.
      fields.add(new Document("type", "filter").append("path", path));
    }
    return new Document("fields", fields);
  }

  /** Wraps a definition with the index name and the {@code vectorSearch} type. */
  private Document wrapIndex(final String name, final Document definition) {
    return new Document("name", name)
        .append("type", "vectorSearch")
        .append("definition", definition);
  }

  /** {@code autoEmbed}: {@code type}, {@code modality}, {@code path}, {@code model}, then tuning. */
  private Document autoEmbedField(final AutoEmbedField field) {
    // Modality is always text. Path and model are written as given, even when empty.
    final Document result = new Document("type", "autoEmbed")
        .append("modality", "text")
        .append("path", field.getPath())
        .append("model", field.getModel());
    // Settings that are not set produce no key at all.
    field.getNumDimensions().ifPresent(dims -> result.append("numDimensions", dims));
    field.getSimilarity().ifPresent(sim -> result.append("similarity", sim.getServerValue()));
    // DEFAULT quantization has no server value, so it adds no key.
    field.getQuantization().getServerValue().ifPresent(q -> result.append("quantization", q));
    return result;
  }
}
