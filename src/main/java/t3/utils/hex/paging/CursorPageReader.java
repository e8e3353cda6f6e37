/*
 * Reads one page from a MongoDB document iterator into a DocumentQueryResult, then masks it and
 * reports the outcome as a PageReadResult. The result holds a failure, or null when there is none,
 * and whether the cursor was exhausted. read() passes through readPage, which runs fetchPageResult
 * and fillPage to collect documents and then a PageMasker built with id annotation off, numbering
 * from 0. Each failure along this path becomes a PageReadResult rather than an exception, and on
 * errors the result's documents are cleared.
 */
package t3.utils.hex.paging;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.function.ToIntFunction;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import app.masking.DerivedMasking;
import app.masking.QueryRequest;
import app.query.masking.MaskerProvider;
import app.utils.DocumentQueryResult;
import app.utils.connman.MongoServerConnection;
import app.utils.hex.JsonDocumentReader;
import t3.utils.document.DocumentAttribute;
import t3.utils.query.spec.QueryContext;

public class CursorPageReader {

	/**
	 * Built once when the class loads, so an OutOfMemoryError can be reported without allocating a
	 * new exception; MarkerException also skips the stack trace.
	 */
	private static final PageReadResult OUT_OF_HEAP_RESULT =
			markerResult("Out of heap memory.");

	/**
	 * Returned only when building the usual failure result itself throws.
	 */
	private static final PageReadResult FALLBACK_FAILURE =
			markerResult(PageMasker.HIDDEN_VALUE_MESSAGE);

	private final MaskerProvider protection;
	private final ToIntFunction rememberedHider;

	CursorPageReader(final MaskerProvider protection) {
		// With this hider, countRemembered returns 0 for any list.
		this(protection, documents -> 0);
	}

	private CursorPageReader(final MaskerProvider protection,
	                         final ToIntFunction rememberedHider) {
		this.protection = Objects.requireNonNull(protection, "protection");
		this.rememberedHider = Objects.requireNonNull(rememberedHider, "rememberedHider");
	}

	/**
	 * A null context gives a null connection and a QueryRequest with null database and collection.
	 * The same DerivedMasking both masks pages and answers countRemembered.
	 */
	public static CursorPageReader create(final QueryContext lm) {
		final MongoServerConnection connection = lm == null ? null : lm.connection();
		final DerivedMasking derived = DerivedMasking.create(connection,
				() -> protectionFor(connection, lm));
		return new CursorPageReader(derived, (ToIntFunction<List>) documents -> derived.countRemembered(documents));
	}

	public int countRemembered(final List<Document> documents) {
		return this.rememberedHider.applyAsInt(documents);
	}

	private static QueryRequest protectionFor(
			final MongoServerConnection connection,
			final QueryContext lm) {
		return lm == null
				? QueryRequest.create(connection, null, null)
				: QueryRequest.create(connection, lm.database(), lm.collection());
	}

	public PageReadResult read(final Iterator<Document> cursor,
	                           final DocumentQueryResult result,
	                           final ReadRequest request) {
		Objects.requireNonNull(result, "result");
		Objects.requireNonNull(request, "request");
		// A null cursor yields no failure and a page that is not marked exhausted, and nothing is
		// added to the result.
		if (cursor == null) {
			return new PageReadResult(null, false);
		}
		try {
			return readPage(cursor, result, request);
		} catch (final Throwable unhandled) {
			return finishFailure(unhandled, result);
		}
	}

	/**
	 * The documents are cleared before anything else, so a caller never gets a partly read page
	 * with a failure. Only the error's class name is logged. If even that step throws, the preset
	 * fallback is returned.
	 */
	private static PageReadResult finishFailure(
			final Throwable unhandled,
			final DocumentQueryResult result) {
		// Last-resort handler (see read()): the reader must ALWAYS come back with a failure.
		result.documents().clear();
		if (unhandled instanceof OutOfMemoryError) {
			return OUT_OF_HEAP_RESULT;
		}
		try {
			Logger.error("Unexpected error while finishing a cursor page: {}",
					unhandled.getClass().getName());
			return new PageReadResult(new Exception(PageMasker.HIDDEN_VALUE_MESSAGE, unhandled), false);
		} catch (final Throwable neverFail) {
			return FALLBACK_FAILURE;
		}
	}

	private static PageReadResult markerResult(final String outcome) {
		return new PageReadResult(new MarkerException(outcome), false);
	}

	private PageReadResult readPage(final Iterator<Document> cursor,
	                                final DocumentQueryResult result,
	                                final ReadRequest request) {
		final FetchedPage fetched = fetchPageResult(cursor, result, request);
		// The request's cancellation is passed to masking, so a cancel can also cut masking short.
		// The exhausted flag comes from the fetch step regardless of how masking ends.
		final PageOutcome masked = PageMasker.forProtection(this.protection)
				.mask(fetched.outcome(), result, 0, request.cancellation());
		final boolean failed = masked.status() == CompletionStatus.FAILED;
		return new PageReadResult(failed ? masked.failure() : null, fetched.exhausted());
	}

	private FetchedPage fetchPageResult(final Iterator<Document> cursor,
	                                final DocumentQueryResult result,
	                                final ReadRequest request) {
		try {
			final PageOutcome fetched = fillPage(cursor, result, request);
			// Checked after filling, so a page that stops at batchSize with documents left reports
			// false. An aborted fill can also report false.
			final boolean exhausted = !cursor.hasNext();
			return new FetchedPage(fetched, exhausted);
		} catch (final Exception failure) {
			return new FetchedPage(PageOutcome.failed(wrapReadError(failure, request)), false);
		} catch (final Error fatal) {
			return new FetchedPage(PageOutcome.failed(readFailure(fatal, result, request)), false);
		}
	}

	private Exception readFailure(final Throwable fatal, final DocumentQueryResult result,
	                              final ReadRequest request) {
		result.documents().clear();
		if (fatal instanceof OutOfMemoryError) {
			return new Exception("Out of heap memory.", fatal);
		}
		Logger.error("Unexpected error while reading a cursor page: {}", fatal.getClass().getName());
		return wrapReadError(fatal, request);
	}

	private static Exception wrapReadError(final Throwable cause, final ReadRequest request) {
		// For example, a batch size of 50 gives "Could not retrieve the next 50".
		return new Exception("Could not retrieve the next " + request.batchSize(), cause);
	}

	private PageOutcome fillPage(final Iterator<Document> cursor,
	                             final DocumentQueryResult result,
	                             final ReadRequest request) {
		// This stops at batchSize or at the end of the cursor, whichever comes first. A batch size
		// of 0 reads nothing and still completes. Cancellation is checked before each read, so
		// documents already added stay in the result. progress receives the count read so far,
		// e.g. 3 after the third document.
		for (int read = 0; read < request.batchSize() && cursor.hasNext(); read++) {
			if (request.cancellation().getAsBoolean()) {
				return PageOutcome.aborted();
			}
			final DocumentAttribute document = JsonDocumentReader.readDocument(cursor.next());
			result.addDocument(document);
			request.progress().accept(read + 1);
		}
		return PageOutcome.completed();
	}

}
