package app.lens;

import java.util.List;

/**
 * Resolves a find-based request into the {@link ExportOptions} 3T Lens runs the operation with.
 */
final class ExportOptionsFactory {

    private ExportOptionsFactory() {
    }

    /**
     * Resolves query, projection and sort warning for 3T Lens.
     *
     * @param node the source components
     * @param kind the operation naming the rejection reasons and the sort notice
     * @return the resolved export options
     * @throws ExportException when 3T Lens cannot express the request
     */
    static ExportOptions resolveSource(t3.utils.export.source.FindQueryNode node, ExportKind kind)
            throws ExportException {
        // Only a positive skip is rejected, since zero means no skip.
        if (node.getSkip() > 0) {
            throw new ExportException(kind.skipReason());
        }

        // Any nonzero limit is rejected, whatever its sign. Zero means no limit.
        if (node.getLimit() != 0) {
            throw new ExportException(kind.limitReason());
        }

        // Only a blank collation passes.
        if (!QueryParser.isBlankQuery(node.getCollation())) {
            throw new ExportException(kind.collationReason());
        }

        // A sort does not block the request; it only yields a warning.
        var sortWarnings = QueryParser.isBlankQuery(node.getSort())
                ? List.of()
                : List.of(kind.sortWarning());

        // The query and projection are translated only after the option checks, so a rejected
        // option is reported before any parse failure. A query failure is reported before a
        // projection failure.
        return new ExportOptions(
                translateQuery(node.getQuery(), QueryTarget.QUERY),
                translateQuery(node.getProjection(), QueryTarget.PROJECTION),
                sortWarnings);
    }

    /**
     * Parses a possibly blank query as a find filter.
     *
     * @param text   the query text
     * @param target the part the query came from, used to name a parse failure
     * @return the converted query, or {@code null} when there is none
     * @throws ExportException when the text cannot be parsed
     */
    static String translateQuery(String text, QueryTarget target) throws ExportException {
        return translateWithMode(text, target, ParseMode.FIND);
    }

    /**
     * Parses a possibly blank query as a filter ({@link ParseMode#FIND}) or as a stage body ({@link ParseMode#STAGE}).
     *
     * @param text   the query text
     * @param target the part the query came from, used to name a parse failure
     * @param mode   how a query written as a document is parsed
     * @return the converted query, or {@code null} when there is none
     * @throws ExportException when the text cannot be parsed
     */
    static String translateWithMode(String text, QueryTarget target, ParseMode mode) throws ExportException {
        QueryResult result = QueryParser.parse(text, target, mode);
        // An UnsavableQuery is the failure case and carries the user message.
        if (result instanceof UnsavableQuery) {
            UnsavableQuery failure = (UnsavableQuery) result;

            throw new ExportException(failure.errorMessage());
        }

        // Any result other than DefaultResult, such as the one for blank text, yields null.
        return result instanceof DefaultResult ? ((DefaultResult) result).value() : null;
    }
}
