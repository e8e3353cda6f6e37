package t3.searchindex;

import java.util.List;

/** The embedding models an autoEmbed field of a vector index can name; the server runs them. */
public final class EmbeddingModels {

	/**
	 * List.of makes this list immutable; models cannot be added at run time.
	 */
	public static final List<String> EMBEDDING_MODELS = List.of("voyage-4", "voyage-4-lite", "voyage-4-large", "voyage-3.5",
			"voyage-3.5-lite", "voyage-3-large", "voyage-code-3");

	private EmbeddingModels() {
	}
}
