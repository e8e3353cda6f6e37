package pii.page;

import com.studio3t.pii.scanner.ScanMode;
import com.studio3t.pii.scanner.ScanType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One JSON scan request built record by record: the bytes it carries and the paths they
 * address, plus the bookkeeping the batcher needs to decide what still fits.
 *
 * <p>The three limits, record count, byte size and path count, come from {@link ChunkLimits}.
 */
final class ScanChunk {

	/**
	 * The JSON framing before the data array.
	 */
	private static final byte[] header = ("{\"scanMode\":\"" + ScanMode.FULL.wireId()
			+ "\",\"scanType\":\"" + ScanType.REGEX.wireId() + "\",\"data\":[")
			.getBytes(StandardCharsets.UTF_8);

	/**
	 * One byte, so each record after the first costs one extra byte.
	 */
	private static final byte[] separator = { ',' };

	private static final byte[] footer = "]}".getBytes(StandardCharsets.UTF_8);

	/**
	 * Bytes a chunk always weighs: its framing around the data array, empty array included.
	 */
	static final int overheadBytes = header.length + footer.length;

	/**
	 * The ceilings this chunk must stay under.
	 */
	private final ChunkLimits limits;

	private final List<byte[]> records = new ArrayList<>();

	/**
	 * Distinct paths carried by the records, counted against the path limit.
	 */
	private final Set<ScanPath> paths = new HashSet<>();

	/**
	 * The paths the report of this chunk answers on.
	 */
	private final Set<ScanPath> distrustedPaths = new HashSet<>();

	/**
	 * Bytes so far: framing plus records plus their separators.
	 */
	private long totalBytes = overheadBytes;

	/**
	 * @param limits the chunk ceilings the batcher enforces.
	 */
	ScanChunk(final ChunkLimits limits) {
		this.limits = limits;
	}

	/**
	 * Adds the record and its paths when the three limits hold, and says so: a miss leaves
	 * the chunk untouched.
	 */
	boolean tryAdd(final ScanOutcome outcome) {
		if (!fits(outcome))
			return false;
		// The size is added before the record so that separatorCost still sees an empty chunk for
		// the first record. Swapping these lines would charge the first record a separator.
		totalBytes += outcome.getRecord().length + separatorCost();
		records.add(outcome.getRecord());
		paths.addAll(outcome.getPaths());
		// Distrusted paths are not counted against any limit.
		distrustedPaths.addAll(outcome.getDistrustedPaths());
		return true;
	}

	/**
	 * Whether the outcome fits under the record-count, byte and path ceilings.
	 */
	private boolean fits(final ScanOutcome outcome) {
		// Example: with records of 100 and then 50 bytes, the second costs 51, so totalBytes
		// becomes overheadBytes + 151. A record of exactly maxBytes minus overheadBytes fits only
		// in an empty chunk.
		return records.size() < limits.maxRecords()
				&& totalBytes + outcome.getRecord().length + separatorCost() <= limits.maxBytes()
				&& paths.size() + newPathCount(outcome) <= limits.maxPaths();
	}

	/**
	 * Bytes a record costs on top of its own: the separator, which a first record has none of.
	 */
	private int separatorCost() {
		return records.isEmpty() ? 0 : separator.length;
	}

	/**
	 * The paths of the outcome this chunk does not carry yet.
	 */
	private int newPathCount(final ScanOutcome outcome) {
		int count = 0;
		for (final var path : outcome.getPaths())
			count += paths.contains(path) ? 0 : 1;
		return count;
	}

	boolean isEmpty() {
		return records.isEmpty();
	}

	Set<ScanPath> getDistrustedPaths() {
		return distrustedPaths;
	}

	int getPathCount() {
		return paths.size();
	}

	/**
	 * Frames the records as one scan request.
	 */
	byte[] toBytes() {
		// totalBytes matches exactly what the loop writes, so the copies fill the array. An empty
		// chunk yields only the framing.
		final var destination = new byte[(int) totalBytes];
		int offset = copyInto(destination, 0, header);
		for (int i = 0, size = records.size(); i < size; i++) {
			// The separator goes before every record but the first, mirroring separatorCost.
			if (i > 0)
				offset = copyInto(destination, offset, separator);
			offset = copyInto(destination, offset, records.get(i));
		}
		copyInto(destination, offset, footer);
		return destination;
	}

	private static int copyInto(final byte[] destination, final int offset, final byte[] source) {
		System.arraycopy(source, 0, destination, offset, source.length);
		return offset + source.length;
	}

	@Override
	public String toString() {
		return "ScanChunk[records=" + records.size() + ", bytes=" + totalBytes
				+ ", paths=" + paths.size() + "]";
	}
}
