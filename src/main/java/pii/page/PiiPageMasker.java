package pii.page;

import app.masking.QueryRequest;
import app.query.masking.ListMasker;
import app.query.masking.MaskSummary;
import app.query.masking.Masker;
import app.query.masking.MaskingCancelledException;
import app.query.remembered.RememberedFieldsRegistry;
import app.scan.engine.ScanException;
import app.scan.engine.Scanners;
import t3.utils.document.DocumentAttribute;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.pmw.tinylog.Level;
import org.pmw.tinylog.Logger;

/**
 * A {@link Masker} that hides the PII of a page of documents: it scans the page, applies the
 * report, and hides the whole page with the failure masker when the scan cannot be used.
 */
public final class PiiPageMasker implements Masker {

	/**
	 * Wait budget of one full scan of the page.
	 */
	private static final Duration TIMEOUT = Duration.ofSeconds(5);

	/**
	 * The scanning pipeline of this page.
	 */
	private final ScanPlan scanner;

	/**
	 * Applies the {@link ScanPage} onto the documents.
	 */
	private final ScanReportMasker reportMasker;

	/**
	 * Masks the page when it is not scanned or the scan fails.
	 */
	private final Masker failureMasker;

	/**
	 * The memory consulted around the scan.
	 */
	private final PageMemory memory;

	/**
	 * Whether a scan failure was already warned: the first one is a warning, the following
	 * ones are debug.
	 */
	private final AtomicBoolean scanWarned;

	/**
	 * Whether a memory lookup failure was already warned: the first one is a warning, the
	 * following ones are debug.
	 */
	private final AtomicBoolean lookupWarned;

	/**
	 * @param scanner the scanning pipeline.
	 * @param reportMasker applies the {@link ScanPage}.
	 * @param failureMasker masks a page that is not scanned.
	 */
	PiiPageMasker(
			final ScanPlan scanner,
			final ScanReportMasker reportMasker,
			final Masker failureMasker) {
		this(scanner, reportMasker, failureMasker, PageMemory.DEFAULT);
	}

	/**
	 * @param scanner the scanning pipeline.
	 * @param reportMasker applies the {@link ScanPage}.
	 * @param failureMasker masks a page that is not scanned.
	 * @param memory the memory of the page.
	 */
	PiiPageMasker(
			final ScanPlan scanner,
			final ScanReportMasker reportMasker,
			final Masker failureMasker,
			final PageMemory memory) {
		this.scanner = Objects.requireNonNull(scanner, "scanner");
		this.reportMasker = Objects.requireNonNull(reportMasker, "reportMasker");
		this.failureMasker = Objects.requireNonNull(failureMasker, "failureMasker");
		this.memory = Objects.requireNonNull(memory, "memory");

		this.scanWarned = new AtomicBoolean();
		this.lookupWarned = new AtomicBoolean();
	}

	/**
	 * A copy of {@code template} bound to another memory; the warning state is shared.
	 */
	private PiiPageMasker(final PiiPageMasker template, final PageMemory memory) {
		this.scanner = template.scanner;
		this.reportMasker = template.reportMasker;
		this.failureMasker = template.failureMasker;
		this.memory = Objects.requireNonNull(memory, "memory");

		// Sharing the flags means the first warning is logged once across every copy bound from
		// one template.
		this.scanWarned = template.scanWarned;
		this.lookupWarned = template.lookupWarned;
	}

	/**
	 * @return the shared production masker.
	 */
	public static Masker disabled() {
		return DefaultMaskerHolder.INSTANCE;
	}

	/**
	 * The production masker bound to the memory of the given query.
	 *
	 * @param query the settings of the page query.
	 *
	 * @return the bound masker.
	 */
	public static Masker forSettings(final QueryRequest query) {
		return withSettings(disabled(), query, RememberedFieldsRegistry.defaultRegistry());
	}

	/**
	 * Binds {@code consulted} to the memory of the given query.
	 *
	 * @param consulted the configured masker.
	 * @param query the settings of the page query.
	 * @param registry the registry the memory is looked up in.
	 *
	 * @return the bound masker.
	 */
	static Masker withSettings(
			final Masker consulted, final QueryRequest query, final RememberedFieldsRegistry registry) {
		// The supplier defers building the memory until withMemory has checked the masker's type.
		return withMemory(consulted, () -> CollectionMemory.create(query, registry));
	}

	/**
	 * Binds {@code consulted} to the memory the supplier builds, when it is a
	 * {@code PiiPageMasker}; any other masker is returned as-is and the supplier is not called.
	 * When the build fails, the page is hidden by {@link ListMasker#INSTANCE}.
	 *
	 * @param consulted the configured masker.
	 * @param memories builds the memory of the collection.
	 *
	 * @return the bound masker.
	 */
	static Masker withMemory(final Masker consulted, final Supplier<PageMemory> memories) {
		if (consulted instanceof final PiiPageMasker scanMasker) {
			try {
				return scanMasker.withMemory(memories.get());
			} catch (final RuntimeException | LinkageError exc) {
				scanMasker.warnLookupFailure(exc);
				return ListMasker.INSTANCE;
			}
		}

		return consulted;
	}

	/**
	 * Binds this masker to the given memory.
	 *
	 * @param memory the memory of the page.
	 *
	 * @return the bound masker.
	 */
	PiiPageMasker withMemory(final PageMemory memory) {
		return new PiiPageMasker(this, memory);
	}

	/**
	 * Logs a memory lookup failure: the first one as a warning, the following ones as debug.
	 */
	private void warnLookupFailure(final Throwable cause) {
		final var message = "PII page memory could not be looked up, pages stay hidden: {}";
		// compareAndSet lets exactly one thread log the warning, even when failures happen
		// concurrently.
		if (lookupWarned.compareAndSet(false, true)) {
			// Only the exception class is logged, not its message.
			Logger.warn(message, cause.getClass().getName());
		} else {
			Logger.debug(message, cause.getClass().getName());
		}
	}

	/**
	 * Runs the factory of a masker, falling back to {@link ListMasker#INSTANCE} with a warning
	 * when it throws an exception or a linkage error.
	 *
	 * @param factory the creation of the masker.
	 *
	 * @return the created masker, or the hiding masker on failure.
	 */
	static Masker create(final Supplier<Masker> factory) {
		try {
			return factory.get();
		} catch (final LinkageError | RuntimeException exc) {
			Logger.warn("PII page scanner could not be created, pages stay hidden: {}",
					exc.getClass().getName());
			return ListMasker.INSTANCE;
		}
	}

	/**
	 * @return a masker with the default scanner, settings, limits and timeout.
	 */
	static Masker defaultMasker() {
		final var plan = new ScanPlan(
				Scanners.defaultScanner(), ScanSettings.DEFAULT, ChunkLimits.DEFAULT, TIMEOUT);
		return new PiiPageMasker(plan, new ScanReportMasker(), ListMasker.INSTANCE);
	}

	@Override
	public MaskSummary mask(final List<DocumentAttribute> documents, final BooleanSupplier abort)
			throws MaskingCancelledException {

		// A null list yields NONE without calling the failure masker.
		if (documents == null)
			return MaskSummary.NONE;

		final var masked = maskInternal(documents, abort);

		// A failed scan returns null: the failure masker hides the page.
		return masked == null ? failureMasker.mask(documents, abort) : masked;
	}

	/**
	 * Runs the scan, then hides what it reports.
	 *
	 * @param documents the documents, masked in place.
	 * @param abort cooperative-abort flag.
	 *
	 * @return the applied mask, or {@code null} when the scan failed.
	 *
	 * @throws MaskingCancelledException when cancelled.
	 */
	private MaskSummary maskInternal(
			final List<DocumentAttribute> documents, final BooleanSupplier abort)
			throws MaskingCancelledException {

		// Taken before the memory check, so the logged time also covers the memory lookups and the
		// report masking.
		final long startTime = System.nanoTime();
		try {
			// Consulted before the scan so that a fully hidden collection makes no network call.
			if (memory.hidesEverything()) {
				Logger.debug("PII page not scanned, the collection hides everything: documents={}",
						documents.size());
				// The non-null result keeps mask from running the failure masker again. If the
				// failure masker throws a RuntimeException, the catch below turns that into null
				// and mask calls it a second time.
				return failureMasker.mask(documents, abort);
			}
			final var scanResult = scanner.scan(documents, abort);

			// Consulted after the scan. A memory may seed the trie here before the report is
			// applied.
			if (memory.remembers(scanResult))
				return failureMasker.mask(documents, abort);

			final var mask = reportMasker.mask(scanResult, documents, abort);
			logScan(documents, scanResult, mask, System.nanoTime() - startTime);
			return mask;
		} catch (final ScanException exc) {
			warnScanFailure(exc, exc.getErrorCode().name());
		} catch (final RuntimeException | LinkageError exc) {
			warnScanFailure(exc, ScanFailureKinds.failureKind(exc));
		}

		// Null tells mask to hide the page with the failure masker.
		return null;
	}

	/**
	 * Logs the counters of a scan at debug level; nothing is computed when debug is off.
	 *
	 * @param documents the scanned documents.
	 * @param scanResult the scan outcome.
	 * @param mask the applied mask.
	 * @param nanos duration of the scan, in ns.
	 */
	private static void logScan(final List<DocumentAttribute> documents,
			final ScanPage scanResult, final MaskSummary mask, final long nanos) {
		// tinylog levels rise from TRACE to OFF. Any level above DEBUG skips the two trie walks
		// below.
		if (Logger.getLevel(PiiPageMasker.class).compareTo(Level.DEBUG) > 0)
			return;

		// The distrustedPaths value is the count of generic nodes in the trie.
		Logger.debug("PII page scan: documents={}, chunks={}, notScanned={}, "
						+ "flaggedPaths={}, distrustedPaths={}, hiddenValues={}, "
						+ "hiddenDocuments={}, millis={}",
				documents.size(), scanResult.getChunkCount(), scanResult.getNotScanned().size(),
				scanResult.getRoot().countFlaggedLeaves(),
				scanResult.getRoot().countUnflaggedLeaves(),
				mask.getHiddenValues(), mask.getHiddenDocuments(),
				TimeUnit.NANOSECONDS.toMillis(nanos));
	}

	/**
	 * Logs a scan failure with its kind: the first one as a warning, the following ones as
	 * debug.
	 */
	private void warnScanFailure(final Throwable cause, final String errorCode) {
		final var message = "PII page scan failed, the page stays hidden: {} {}";

		if (scanWarned.compareAndSet(false, true)) {
			Logger.warn(message, cause.getClass().getName(), errorCode);
		} else {
			Logger.debug(message, cause.getClass().getName(), errorCode);
		}
	}
}
