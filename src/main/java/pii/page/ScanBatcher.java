package pii.page;

import app.query.masking.MaskingCancelledException;
import app.scan.engine.ScanException;
import t3.utils.document.DocumentAttribute;

import com.studio3t.pii.scanner.ScanReport;

import java.time.Duration;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Interns the paths of every document, groups the records into chunks under the three limits,
 * and yields one {@link ScanPage}.
 */
final class ScanBatcher {

	/**
	 * Scanning configuration for the run: the transport, the budget and both sets of limits.
	 */
	final ScanPlan config;

	/**
	 * Cooperative-abort flag, checked per document and around every network call.
	 */
	private final BooleanSupplier abortCheck;

	private final PathTree pathTree;

	/**
	 * Documents in output order, accumulated as they are processed.
	 */
	private final List<DocumentAttribute> outputDocuments;

	/**
	 * Paths in output order, accumulated from the placed outcomes.
	 */
	private final List outputPaths;

	/**
	 * Input indexes of the documents that were not scanned.
	 */
	private final BitSet hiddenIndexes;

	/**
	 * Deadline of the whole scan, in {@link System#nanoTime()} units.
	 */
	private final long deadline;

	/**
	 * Chunk currently being filled.
	 */
	private ScanChunk chunk;

	/**
	 * Chunks sent so far.
	 */
	private int chunkCount;

	/**
	 * @param plan the scanning configuration and its collaborators.
	 * @param abortCheck cooperative-abort flag.
	 */
	ScanBatcher(final ScanPlan plan, final BooleanSupplier abortCheck) {
		this.config = plan;
		this.pathTree = new PathTree(config.valueLimits, config.chunkLimits);
		this.outputDocuments = new ArrayList<>();
		this.outputPaths = new ArrayList<>();
		this.hiddenIndexes = new BitSet();
		// One deadline covers the whole run, so every chunk sent draws on the same budget.
		this.deadline = System.nanoTime() + config.scanWait.toNanos();
		this.chunk = new ScanChunk(config.chunkLimits);
		this.abortCheck = abortCheck;
	}

	/**
	 * Scans every document of the given list, in order, and returns the resulting
	 * {@link ScanPage}.
	 *
	 * @param documents the documents of the page.
	 *
	 * @return the page, {@link ScanPage#getNotScanned()} carrying the not-scanned indexes.
	 *
	 * @throws ScanException when a chunk scan fails.
	 * @throws MaskingCancelledException when cancellation interrupts the scanning.
	 */
	final ScanPage scanAll(final List<? extends DocumentAttribute> documents)
			throws ScanException, MaskingCancelledException {
		for (int index = 0, size = documents.size(); index < size; index++) {
			checkCancelled();
			addDocument(documents.get(index), index);
		}
		// The last partial chunk is sent here. A page where nothing was placed makes no call at
		// all.
		if (!chunk.isEmpty())
			flush();
		return new ScanPage(pathTree.getRoot(),
				List.copyOf(outputDocuments),
				List.copyOf(outputPaths),
				hiddenIndexes,
				chunkCount,
				config.valueLimits);
	}

	/**
	 * Adds one document to the scan. A document without an outcome, or whose record fits no
	 * chunk, is kept as-is and its index marked as not scanned.
	 */
	private void addDocument(final DocumentAttribute document, final int index)
			throws ScanException, MaskingCancelledException {
		final var outcome = pathTree.intern(document);
		// Either way the document keeps its place in the output order.
		if (outcome.isEmpty() || !addOrFlush(outcome.get())) {
			outputDocuments.add(document);
			hiddenIndexes.set(index);
		} else {
			outputDocuments.addAll(outcome.get().getDocuments());
			outputPaths.addAll(outcome.get().getOutputPaths());
		}
	}

	/**
	 * Places the outcome in the current chunk, sending the filled one first when it does not
	 * fit. A refusal on an empty chunk means the record is too heavy for any chunk.
	 *
	 * @return whether the outcome was placed.
	 */
	private boolean addOrFlush(final ScanOutcome outcome)
			throws ScanException, MaskingCancelledException {
		if (chunk.tryAdd(outcome))
			return true;
		// Flushing an empty chunk would gain nothing and would send an empty request.
		if (chunk.isEmpty())
			return false;
		flush();
		// One retry on a fresh chunk. A refusal there means the record exceeds the limits on its
		// own, and the document stays unscanned.
		return chunk.tryAdd(outcome);
	}

	/**
	 * Sends the filled chunk, folds its report into the trie, and opens a new chunk.
	 *
	 * @throws ScanException when the chunk scan fails.
	 */
	private void flush() throws ScanException, MaskingCancelledException {
		checkCancelled();

		final var body = chunk.toBytes();
		final ScanReport report;
		try {
			report = config.gateway.scanJson(body, remainingTime());
		} catch (final InterruptedException exc) {
			// Restores the interrupt status that the catch swallowed before reporting
			// cancellation.
			Thread.currentThread().interrupt();
			throw new MaskingCancelledException();
		}
		// Checked again after the call so that a report arriving after cancellation is not
		// applied.
		checkCancelled();
		ReportMatcher.applyReport(chunk.getDistrustedPaths(), report);
		// The new chunk opens only once the report is applied. If applyReport throws, the sent
		// chunk stays current.
		chunkCount++;
		chunk = new ScanChunk(config.chunkLimits);
	}

	/**
	 * Time left before the deadline, never negative.
	 */
	private Duration remainingTime() {
		// Example: 3 ms past the deadline gives Duration.ZERO, not a negative duration.
		return Duration.ofNanos(Math.max(0L, deadline - System.nanoTime()));
	}

	private void checkCancelled() throws MaskingCancelledException {
		if (abortCheck.getAsBoolean())
			throw new MaskingCancelledException();
	}
}
