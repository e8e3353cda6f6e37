package app.lens;

/**
 * How a query written as a document is parsed.
 */
enum ParseMode {

    /**
     * Parses the document as a find filter.
     */
    FIND,

    /**
     * Parses the document as a stage body.
     */
    STAGE
}
