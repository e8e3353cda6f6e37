package t3.searchindex;

import java.util.Optional;

import app.vectorsearch.IndexErrorCode;
import app.vectorsearch.IndexSpec;
import app.vectorsearch.IndexValidator;
import app.vectorsearch.ValidationError;
import app.vectorsearch.VectorIndexSpec;

/**
 * Checks an index from the create form: the rules of the validator, then that no existing index
 * has its name.
 */
public class SearchIndexLookup {

	private final IndexValidator validator;
	private final IndexNameRegistry registry;

	public SearchIndexLookup(IndexValidator validator, IndexNameRegistry registry) {
		this.validator = validator;
		this.registry = registry;
	}

	/** The first problem of the spec, or empty when it can be created. */
	public Optional<ValidationError> checkIndexName(VectorIndexSpec spec) {
		// The validator's rules come first, so a malformed spec reports its own error and the
		// registry is only asked about a name that passed them.
		Optional<ValidationError> error = validator.validateRequest(spec);
		if (error.isPresent()) {
			return error;
		}
		// A conflict message becomes an error tagged with the NAME code.
		return registry.findNameConflict(spec.getName()).map(message -> ValidationError.of(message, IndexErrorCode.NAME));
	}

	/** The definition to send for a spec that passed {@link #checkIndexName}. */
	public IndexSpec getIndex(VectorIndexSpec spec) {
		// Does not validate again; call checkIndexName first.
		return validator.toDefinition(spec);
	}
}
