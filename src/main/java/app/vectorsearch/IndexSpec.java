/*
 * Pairs a required index name with its definition document and turns both into a SearchIndexModel
 * for the driver, always typed as vector search.
 */
package app.vectorsearch;

import com.mongodb.client.model.SearchIndexModel;
import com.mongodb.client.model.SearchIndexType;

import java.util.Objects;

import org.bson.Document;

public final class IndexSpec {

  private final String name;
  private final Document definition;
  private final SearchIndexType type;

  /**
   * Package-private; create is the public entry point, and a null name or definition throws
   * NullPointerException naming the argument.
   */
  IndexSpec(final String name, final Document definition) {
    this.name = Objects.requireNonNull(name, "name");
    this.definition = Objects.requireNonNull(definition, "definition");
    // The type is fixed whatever the definition contains.
    this.type = SearchIndexType.vectorSearch();
  }

  public static IndexSpec create(final String name, final Document definition) {
    return new IndexSpec(name, definition);
  }

  public String getName() {
    return name;
  }

  public Document getDefinition() {
    return definition;
  }

  public SearchIndexModel toSearchIndexModel() {
    return new SearchIndexModel(name, new Document(definition), type);
  }
}
