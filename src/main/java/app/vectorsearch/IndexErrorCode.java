package app.vectorsearch;

/**
 * Identifiers for the part of an index specification a validation failure concerns.
 *
 * <p>A code travels with a {@link ValidationError} from the validators to the caller.
 */
public enum IndexErrorCode {

    NAME,
    TEXT_PATH,
    MODEL,
    DIMENSIONS,
    /**
     * FILTER_PATH errors also carry the position of the offending filter path.
     */
    FILTER_PATH,
    OTHER
}
