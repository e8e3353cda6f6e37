package app.lens;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

import t3.lens.LensRequest;

/**
 * Checks a create view request for 3T Lens and builds the view task, or the error that blocks it.
 */
public final class ViewCreationValidator {

    /**
     * The rejection for a request without a database or collection.
     */
    static final String missingTargetMessage = "Choose a database and collection before "
            + "creating the view on 3T Lens.";

    /**
     * The rejection when no connection is selected.
     */
    static final String missingConnectionMessage = "Choose a connection before creating "
            + "the view on 3T Lens.";

    /**
     * The rejection for a skipped request.
     */
    static final String skipMessage = "3T Lens can't skip documents, so the view would hold "
            + "different documents. Remove the skip.";

    /**
     * The rejection for a limited request.
     */
    static final String limitMessage = "3T Lens can't limit the documents, so the view would hold "
            + "different documents. Remove the limit.";

    /**
     * The rejection for a collated request.
     */
    static final String collationMessage = "3T Lens can't apply a collation, so the view would hold "
            + "different documents. Remove the collation.";

    /**
     * The warning when the submitted sort is dropped.
     */
    static final String sortMessage = "The sort isn't part of the view; sort when you "
            + "query the view.";

    /**
     * Resolves a connection identifier to the connection it names, empty when none is found.
     */
    private final Function connectionResolver;

    /**
     * @param connectionResolver resolves a connection identifier to its connection
     */
    public ViewCreationValidator(Function connectionResolver) {
        // A null resolver is rejected at construction, not at first use.
        this.connectionResolver = Objects.requireNonNull(connectionResolver, "connectionResolver");
    }

    /**
     * Looks connections up in {@link ConnectionRegistry}.
     */
    public ViewCreationValidator() {
        // The cast selects the Function overload for the method reference.
        this((Function<UUID, Optional>) ConnectionRegistry::findConnection);
    }

    /**
     * Checks the request and names the problem it carries.
     *
     * @param request the request to check
     * @return the first problem it carries, or empty when it can be submitted
     */
    public Optional validate(LensRequest request) {
        try {
            // Only the thrown finding matters here, so the resolved result is discarded. validate
            // and build share every rule except the name check.
            resolve(request);
            return Optional.empty();
        } catch (ExportException e) {
            return Optional.of(e.getMessage());
        }
    }

    /**
     * Checks the request the same way {@link #validate(LensRequest)} does and wraps the finding instead of throwing it.
     *
     * @param request the edited create request
     * @param name    the view name
     * @return a success with the view task, or an error naming the problem
     */
    public LensResult build(LensRequest request, String name) {
        try {
            ResolvedViewRequest resolved = resolve(request);

            // The view name is checked only after the request itself passes.
            Optional nameProblem = ViewNameValidator.validate(name, request.collection());
            if (nameProblem.isPresent()) {
                // A name problem is returned as an error instead of being thrown, so it never
                // reaches the catch below.
                return new LensError((String) nameProblem.get());
            }

            // The success holds exactly one view task, and its notes carry any sort warning.
            return new LensSuccess(List.of(resolved.buildTask(request, name)), resolved.notes());
        } catch (ExportException e) {
            return new LensError(e.getMessage());
        }
    }

    /**
     * Checks the request in order: target, connection, options, then query and projection.
     *
     * @param request the request to check
     * @return what to submit, carrying any note that does not block it
     * @throws ExportException naming the problem that blocks submission
     */
    private ResolvedViewRequest resolve(LensRequest request) throws ExportException {
        // A null request is caught here, before any accessor is called, so every later step can
        // read the request.
        if (isIncomplete(request)) {
            throw new ExportException(missingTargetMessage);
        }

        // The connection is checked before the options, so a request lacking both reports the
        // missing connection first.
        SourceConnection source = resolveConnection(request);
        checkOptions(request);

        // Forbidden operators are reported before the query and projection are converted.
        ParseMode mode = request.isStageMode() ? ParseMode.STAGE : ParseMode.FIND;
        // A blank or unparsable query or projection passes this check. The translation below then
        // reports the parse failure.
        Optional problem = ViewRuleChecker.findViewProblem(request.query(), request.projection(), mode);

        if (problem.isPresent()) {
            throw new ExportException((String) problem.get());
        }

        // A sort never blocks the view. It only adds a note.
        List notes = new ArrayList<>();

        if (!QueryParser.isBlankQuery(request.sort())) {
            notes.add(sortMessage);
        }

        // The query is translated before the projection, so a query parse failure is reported
        // first.
        return new ResolvedViewRequest(
                source,
                ExportOptionsFactory.translateWithMode(request.query(), QueryTarget.QUERY, mode),
                ExportOptionsFactory.translateWithMode(request.projection(), QueryTarget.PROJECTION, mode),
                notes);
    }

    /**
     * Whether the request is missing or lacks a database or collection.
     */
    private static boolean isIncomplete(LensRequest request) {
        return request == null
                || StringUtils.isBlank(request.database())
                || StringUtils.isBlank(request.collection());
    }

    private SourceConnection resolveConnection(LensRequest request) throws ExportException {
        // A missing identifier is reported apart from an identifier that resolves to nothing.
        if (request.connectionId() == null) {
            throw new ExportException(missingConnectionMessage);
        }

        // An unknown identifier and a resolved connection without an identifier both give the same
        // rejection.
        return ((Optional<SourceConnection>) connectionResolver.apply(request.connectionId()))
                .filter(conn -> conn.connectionId() != null)
                .orElseThrow(() -> new ExportException(
                        "The source connection is not managed by Access Manager, so 3T Lens can't use it."));
    }

    private static void checkOptions(LensRequest request) throws ExportException {
        // These rules match the export factory: only a positive skip and any nonzero limit are
        // rejected.
        if (request.skip() > 0) {
            throw new ExportException(skipMessage);
        }

        if (request.limit() != 0) {
            throw new ExportException(limitMessage);
        }

        // Collation is judged by the request's own flag rather than by blank text.
        if (request.hasCollation()) {
            throw new ExportException(collationMessage);
        }
    }

}
