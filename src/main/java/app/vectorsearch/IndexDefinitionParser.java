package app.vectorsearch;

import java.util.List;
import java.util.Optional;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import t3.common.oidc.Either;
import t3.common.oidc.Left;
import t3.common.oidc.Right;
import t3.utils.conversion.ConversionException;
import app.utils.hex.JsonDocumentReader;
import t3.utils.mongo.json.parse.ProjectionParser;

/**
 * Parses an index definition pasted by the user and validates its structure.
 *
 * <p>Thread-safe: stateless apart from the immutable constants.
 */
public final class IndexDefinitionParser {

    /**
     * The error stored when nothing is entered.
     */
    static final String EMPTY_DEFINITION_MESSAGE = "Enter an index definition.";

    /**
     * The error when text follows the JSON object.
     */
    static final String UNEXPECTED_CONTENT_MESSAGE = "Unexpected content after the JSON object";

    /**
     * The error when the entered JSON is not an object.
     */
    static final String DEFINITION_NOT_OBJECT_MESSAGE = "The definition must be an object";

    /**
     * The error when the wrapper does not hold a JSON object.
     */
    static final String EXPECTED_OBJECT_MESSAGE = "Expected a JSON object";

    /**
     * The error when the definition has no fields.
     */
    static final String EMPTY_FIELDS_MESSAGE = "The definition must have a non-empty fields array";

    static final String INVALID_NAME_MESSAGE = "The index name must be a non-empty string";

    static final String INVALID_TYPE_MESSAGE = "The type must be \"vectorSearch\"";

    // Private constants

    private static final String WRAPPER_KEY = "WRAPPER_KEY";

    private static final String NAME_FIELD = "name";
    private static final String TYPE_FIELD = "type";
    private static final String DEFINITION_FIELD = "definition";
    private static final String VECTOR_SEARCH_TYPE = "vectorSearch";

    private IndexDefinitionParser() {
        // Utility class.
    }

    /**
     * Names the properties an index document may carry; anything else is rejected.
     */
    private static final List<String> ALLOWED_PROPERTIES = List.of(NAME_FIELD, TYPE_FIELD, DEFINITION_FIELD);

    private static final String FIELDS_FIELD = "fields";

    // Public interface

    /**
     * Parses text that holds a bare definition object and checks its fields array.
     *
     * @param indexDefOrDefinition the pasted definition
     * @return the definition document, or a message when the text is not a parsable definition
     */
    public static Either<String, Document> parseDefinition(final String indexDefOrDefinition) {
        // Checks only that the text is one object with a valid fields array; name and type are not
        // required here.
        final Either<String, Document> parsed = parseWrappedJson(indexDefOrDefinition);
        if (parsed.isLeft()) {
            return parsed;
        }
        return validateFields(parsed.getRight());
    }

    /**
     * Parses text that holds the index document with name and type.
     *
     * @param indexDefinition the pasted index document.
     * @return the index specification for the definition document.
     */
    public static Either<String, IndexSpec> parseIndexDefinition(final String indexDefinition) {
        final Either<String, Document> parsed = parseWrappedJson(indexDefinition);
        if (parsed.isLeft()) {
            return new Left<>(parsed.getLeft());
        }
        return validateIndexDocument(parsed.getRight());
    }

    private static Either<String, IndexSpec> validateIndexDocument(final Document document) {
        // Unknown keys are reported before anything else. A missing name is not reported as
        // unknown; it fails the name check below.
        Optional<String> unrecognized = document.keySet().stream()
                .filter(key -> !ALLOWED_PROPERTIES.contains(key))
                .findFirst();
        if (unrecognized.isPresent()) {
            return new Left<>("Unknown property '" + unrecognized.get() + "'. "
                    + "Allowed properties are " + String.join(", ", ALLOWED_PROPERTIES));
        }
        final Object name = document.get(NAME_FIELD);
        // The name must be a String that is not blank. It is trimmed only when the spec is
        // created.
        if (name instanceof final String string) {
            if (string.isBlank()) {
                return new Left<>(INVALID_NAME_MESSAGE);
            }
        } else {
            return new Left<>(INVALID_NAME_MESSAGE);
        }
        // Exact, case-sensitive comparison; a missing or non-string type also fails.
        if (!VECTOR_SEARCH_TYPE.equals(document.get(TYPE_FIELD))) {
            return new Left<>(INVALID_TYPE_MESSAGE);
        }
        final Object definition = document.get(DEFINITION_FIELD);
        if (!(definition instanceof final Document defDoc)) {
            return new Left<>(DEFINITION_NOT_OBJECT_MESSAGE);
        }
        // After this check, fields is a non-empty list of Documents, so the typed getList below
        // cannot fail on an element cast.
        Either<String, Document> definitionCheck = validateFields(defDoc);
        if (definitionCheck.isLeft()) {
            return new Left<>(definitionCheck.getLeft());
        }
        List<Document> fieldDocs = defDoc.getList(FIELDS_FIELD, Document.class);
        Optional<String> fieldError = IndexFieldValidator.validateFields(fieldDocs);
        if (fieldError.isPresent()) {
            return new Left<>(fieldError.get());
        }
        return new Right<>(IndexSpec.create(string.trim(), defDoc));
    }

    /**
     * Formats a parse failure into a message that names the line and column of the problem. The
     * line is shifted back by one to skip the line the wrapper key adds in front of the text.
     *
     * @param e the parse failure
     * @return the failure message with its line and column
     */
    private static String formatParseError(final ConversionException e) {
        // The wrapper puts the user's text on line 2. A problem on the user's first line is
        // reported by the parser as line 2 and shown here as line 1.
        return "Invalid JSON (line " + (e.getLine() - 1) + ", column " + e.getColumn() + "): " + e.getMessage();
    }

    /**
     * Whether two index documents describe the same definition, after both are read back from
     * their JSON form.
     *
     * @param expected the definition the user pasted
     * @param actual a definition read from the server
     * @return true when the definitions match
     */
    public static boolean sameDefinition(final Document expected, final Document actual) {
        // Both sides take the same JSON round trip, so differences that disappear in JSON do not
        // count as a mismatch.
        return normalize(expected).equals(normalize(actual));
    }

    /**
     * Parses the text as a single JSON object, failing when other content follows it. It also
     * rejects an empty definition.
     *
     * @param indexDefOrDefinition the text the user pasted
     * @return the single JSON document, or a message when the text is not one JSON document
     */
    private static Either<String, Document> parseWrappedJson(final String indexDefOrDefinition) {
        // Null or blank input is rejected here; otherwise it would reach the parser as a wrapper
        // with no value and give a less useful error.
        if (null == indexDefOrDefinition || indexDefOrDefinition.isBlank()) {
            return new Left<>(EMPTY_DEFINITION_MESSAGE);
        }
        try {
            // Parse the text under a fixed key, so the result has exactly the shape the parser
            // already validates: an object holding a single key, whatever the text was.
            final String wrapped = "{" + WRAPPER_KEY + ":\n" + indexDefOrDefinition + "\n}";
            // Content pasted after the object ends up as extra keys in the wrapper or as a parse
            // error. For example, "{...}, b: 1" yields two keys and is rejected by unwrapWrapper.
            final Document parsed = JsonDocumentReader.toDocument(new ProjectionParser().parse(wrapped, false, true, true));
            return unwrapWrapper(parsed);
        } catch (ConversionException e) {
            return new Left<>(formatParseError(e));
        } catch (final Exception e) {
            // Only the class name is logged, while the message goes back to the user.
            Logger.warn("Failed to parse the index definition: {0}", e.getClass().getName());
            // Some exceptions have no message, so the simple class name is used instead.
            final String message = null != e.getMessage() ? e.getMessage() : e.getClass().getSimpleName();
            return new Left<>("Could not parse the index definition, failed with " + message);
        }
    }

    /**
     * Returns the document written to JSON and parsed back.
     */
    private static Document normalize(final Document definition) {
        return Document.parse(definition.toJson());
    }

    /**
     * Unwraps the wrapper key to the object it holds, rejecting anything but a single key whose
     * value is an object.
     */
    private static Either<String, Document> unwrapWrapper(final Document wrapped) {
        // More than one key means the pasted text added entries after its value.
        if (wrapped.size() != 1) {
            return new Left<>(UNEXPECTED_CONTENT_MESSAGE);
        }
        // A value that is not an object, such as an array or a string, ends up on the left.
        final Object value = wrapped.get(WRAPPER_KEY);
        if (value instanceof final Document definition) {
            return new Right<>(definition);
        }
        return new Left<>(EXPECTED_OBJECT_MESSAGE);
    }

    /**
     * Checks the definition carries a non-empty fields array whose entries are all objects.
     *
     * @param definition the definition to check
     * @return the definition, or a message when the check fails
     */
    private static Either<String, Document> validateFields(final Document definition) {
        final Object fieldsValue = definition.get(FIELDS_FIELD);
        // An absent fields key, a value that is not a list, and an empty list all give the same
        // message.
        if (!(fieldsValue instanceof final List<?> fields) || fields.isEmpty()) {
            return new Left<>(EMPTY_FIELDS_MESSAGE);
        }
        for (int i = 0; i < fields.size(); i++) {
            if (!(fields.get(i) instanceof Document)) {
                // The position is shown 1-based. The first field is "Field 1".
                return new Left<>("Field " + (i + 1) + " must be an object");
            }
        }
        return new Right<>(definition);
    }

}
