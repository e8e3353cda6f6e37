package app.vectorsearch;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.bson.Document;

import t3.common.oidc.Either;
import t3.common.oidc.Left;
import t3.common.oidc.Right;

/**
 * Validates a Vector Search index specification and converts it to the document the server expects.
 */
public final class IndexValidator {

    private final VectorIndexDefinitionBuilder definitionMapper;
    private final AutoEmbedValidator fieldValidator;

    public IndexValidator() {
        this.fieldValidator = new AutoEmbedValidator();
        this.definitionMapper = new VectorIndexDefinitionBuilder();
    }

    /**
     * Validates a spec and, when it is valid, converts it into an index definition ready to deploy.
     *
     * @param spec the built-in index specification
     * @return the definition, or an error message on the left when the spec violates a rule who's message user can use as is
     */
    public Either<String, IndexSpec> validate(VectorIndexSpec spec) {
        // The spec is only converted when no rule fails, so toDefinition never sees a spec that
        // failed validation here.
        Optional<ValidationError> error = validateRequest(spec);
        return error
                .<Either<String, IndexSpec>>map(e ->  new Left<>(e.getMessage()))
                .orElseGet(() -> new Right<>(this.toDefinition(spec)));
    }

    /**
     * Builds the index definition for an already-validated spec.
     *
     * @param spec a spec that passed {@link #validateRequest}
     * @return the definition ready to deploy
     */
    public IndexSpec toDefinition(final VectorIndexSpec spec) {
        final Document builtIndexDefinition = this.definitionMapper.buildDefinition(spec);
        return new IndexSpec(spec.getName(), builtIndexDefinition);
    }

    /**
     * Validates the request and reports the first violated rule, if any. This runs checks in order,
     * returning at first problem:
     * <ol>
     *   <li>the index has a name</li>
     *   <li>the auto-embed fields pass {@link AutoEmbedValidator#validate}</li>
     *   <li>the filter paths are well formed, unique and distinct from the auto-embed paths</li>
     * </ol>
     *
     * @param spec the built-in index specification
     * @return the first problem, or empty when the spec passes
     */
    public Optional<ValidationError> validateRequest(final VectorIndexSpec spec) {
        // Only the empty string is rejected here; a name made of spaces passes this check.
        if (spec.getName().isEmpty()) {
            return Optional.of(nameRequiredError());
        }

        Optional<ValidationError> fieldError = this.fieldValidator.validate(spec.getFields());
        if (fieldError.isPresent()) {
            return fieldError;
        }
        // The paths are collected only after the field check passes, so they come from fields that
        // AutoEmbedValidator accepted.
        final List<String> valuedPaths = spec.getFields().stream()
                .map(AutoEmbedField::getPath)
                .toList();
        // TEXT only sets the wording of a conflict message; it does not change which paths are
        // checked.
        return validateFilterPaths(ValidationKind.TEXT, valuedPaths, spec.getFilterPaths());
    }

    private ValidationError nameRequiredError() {
        return ValidationError.of("Index name is required.", IndexErrorCode.NAME);
    }

    /**
     * Checks the filter paths: each is well formed, and no path is listed twice or collides with a
     * value path (the first problem found wins).
     *
     * @param valuedKind what the value paths are, only to word a conflict message
     * @param valuedPaths the auto-embed (or vector) paths the index is built from
     * @param filterPaths the filter paths to check
     * @return the first problem, or empty when they are valid
     */
    private Optional<ValidationError> validateFilterPaths(final ValidationKind valuedKind, final List<String> valuedPaths
            , final List<String> filterPaths) {
        // Holds the paths seen so far. On a duplicate, the error points at the second occurrence,
        // not the first.
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < filterPaths.size(); i++) {
            String path = filterPaths.get(i);
            // Shape is checked before uniqueness, so a malformed path listed twice reports its
            // shape problem.
            Optional<ValidationError> shapeProblem = checkFilterPath(path, i);
            if (shapeProblem.isPresent()) {
                return shapeProblem;
            }
            if (!seen.add(path)) {
                ValidationError e = new ValidationError("Filter path '" + path + "' is listed more than once."
                        , IndexErrorCode.FILTER_PATH, i);
                return Optional.of(e);
            }
        }
        // Conflicts are checked only once every filter path is well formed and unique.
        return checkPathConflicts(valuedKind, valuedPaths, filterPaths);
    }

    /**
     * Checks one filter path is well formed, returning a positional error when it is not.
     */
    private Optional<ValidationError> checkFilterPath(String path, int index) {
        return filterPathProblem(path)
                .map(problem -> new ValidationError("Filter path '" + path + "' " + problem
                        , IndexErrorCode.FILTER_PATH, index));
    }

    /**
     * Checks no filter path collides with a value path, returning an attributed error when one does.
     */
    private Optional<ValidationError> checkPathConflicts(final ValidationKind valuedKind
            , final List<String> valuedPaths, final List<String> filterPaths) {
        // The first value path, in valuedPaths order, that is also a filter path wins. Filter
        // paths are unique by now, so indexOf gives its only position.
        return valuedPaths.stream()
                .filter(filterPaths::contains)
                .findFirst()
                .map(valuedPath -> new ValidationError("The " + valuedKind.label.toLowerCase()
                        + " '" + valuedPath + "' cannot also be a filter path."
                        , IndexErrorCode.FILTER_PATH, filterPaths.indexOf(valuedPath)));
    }

    /**
     * Checks the shape of a single filter path: non-empty, not starting with {@code $}, and not an
     * invalid field path.
     *
     * @param path the filter path to check
     * @return empty when it is well formed, or a description of the problem (a suffix to
     *         {@code Filter path '<path>' }) when it is not
     */
    static Optional<String> filterPathProblem(final String path) {
        // The order decides which message is shown. For example, "$a.." reports the '$' rule, not
        // the dot rule.
        if (path.isEmpty()) {
            return Optional.of("is required.");
        }
        if (startsWithDollar(path)) {
            return Optional.of("must not start with '$'.");
        }
        if (isInvalidFieldPath(path)) {
            return Optional.of("is not a valid field path.");
        }
        return Optional.empty();
    }

    /**
     * Whether the path starts with {@code $}.
     */
    private static boolean startsWithDollar(final String path) {
        return path.startsWith("$");
    }

    /**
     * Whether the path is not a valid dotted field path: a leading or trailing dot, or an empty
     * component such as a double dot.
     */
    private static boolean isInvalidFieldPath(final String path) {
        // "a.b" passes, while ".a", "a." and "a..b" fail. A lone "." fails through startsWith.
        return path.startsWith(".") || path.endsWith(".") || path.contains("..");
    }

}
