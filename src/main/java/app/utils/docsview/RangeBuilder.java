package app.utils.docsview;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import org.eclipse.jface.text.IRegion;

import app.query.masking.MaskingUtils;
import app.utils.OffsetMaps;
import t3.utils.document.ContainerNode;
import t3.utils.document.DocumentAttribute;
import t3.utils.document.DocumentNode;

/**
 * Collects offsets and builds up a valid {@link RegionSet}.
 */
final class RangeBuilder {

	/**
	 * Each entry packs the offset into the high 32 bits and the length into the low 32 bits, so
	 * sorting the longs orders ranges by offset and then by length.
	 */
	private long[] packedRanges = new long[16];
	private int size;

	/**
	 * Adds the offset for the given region. Note that this needs to be an absolute
	 * offset. You might need to shift nested objects to the appropriate location
	 * first.
	 *
	 * @param region should be valid and non-empty to add
	 */
	RangeBuilder add(IRegion region) {
		if (RangeBuilder.isValidRegion(region)) {
			appendRange(region.getOffset(), region.getLength());
		}
		return this;
	}

	/**
	 * Only adds a range to the collection, duplicates are resolved in
	 * {@link #build()}.
	 */
	private void appendRange(int offset, int length) {
		// Grows by doubling. The initial capacity is 16, so the new size is never zero.
		if (size == packedRanges.length) {
			packedRanges = Arrays.copyOf(packedRanges, size * 2);
		}
		// For example, offset 3 and length 5 give 0x0000000300000005. The length must not be
		// negative, or sign extension would overwrite the offset bits. Every caller passes a
		// positive length.
		packedRanges[size++] = (long) offset << 32 | length;
	}

	private static boolean isValidRegion(IRegion region) {
		if (region == null) {
			return false;
		}
		return region.getOffset() >= 0 && region.getLength() > 0;
	}

	/**
	 * Collects the offsets for all hidden fields under the given node. The
	 * {@code offsets} must be indexed by the incoming {@code node}.
	 *
	 * @param shift the absolute number of characters preceding the current node
	 */
	RangeBuilder collectRanges(DocumentAttribute node, OffsetMaps offsets, int shift) {
		if (!RangeBuilder.hasOffsetMaps(offsets)) {
			return this;
		}
		var collect = new ArrayDeque<DocumentNode>();
		collect.push(node);
		while (!collect.isEmpty()) {
			var current = collect.pop();
			// Containers are only descended into and never added themselves. Only hidden
			// non-container nodes produce ranges.
			if (current instanceof ContainerNode) {
				RangeBuilder.pushChildren(collect, current);
			} else if (MaskingUtils.isHidden(current)) {
				addNodeRange(current, offsets, shift);
			}
		}
		return this;
	}

	private static boolean hasOffsetMaps(OffsetMaps offsets) {
		return offsets.starts != null && offsets.ends != null;
	}

	private static void pushChildren(Deque<DocumentNode> collect, DocumentNode current) {
		for (var child : current.getChildren()) {
			if (child != null) {
				collect.push(child);
			}
		}
	}

	/**
	 * Adds the given node range. The node must be masked and not a
	 * {@link ContainerNode}.
	 */
	private void addNodeRange(DocumentNode current, OffsetMaps offsets, int shift) {
		var start = (Integer) offsets.starts.get(current);
		var end = (Integer) offsets.ends.get(current);
		if (start == null || end == null) {
			return;
		}
		// The range starts at the adjusted offset when there is one, and otherwise at the node
		// start. It ends at the node end.
		var maskedEnd = offsets.adjustments == null ? start.intValue()
		                                            : ((Integer) offsets.adjustments
				                                              .getOrDefault(current, start))
				                                              .intValue();
		// Skips empty or inverted ranges and ranges that the shift would move before offset 0.
		if (end > maskedEnd && shift + maskedEnd >= 0) {
			appendRange(shift + maskedEnd, end - maskedEnd);
		}
	}

	/**
	 * Creates the range set.
	 *
	 * @return a valid range set
	 */
	RegionSet build() {
		if (size == 0) {
			return RegionSet.EMPTY;
		}
		var truncated = Arrays.copyOf(packedRanges, size);
		// Sorting the packed values is what lets mergeRanges work in one pass.
		Arrays.sort(truncated);
		return new RegionSet(mergeRanges(truncated));
	}

	/**
	 * Removes duplicates and ranges that overlap a preceding one.
	 */
	private static long[] mergeRanges(long[] ranges) {
		int count = 0;
		long lastEnd = 0;
		for (var range : ranges) {
			var start = RegionSet.startOf(range);
			// Overlapping ranges are dropped, not joined. [0,10) followed by [5,15) keeps only
			// [0,10). With equal starts, the shorter range sorts first and is the one kept.
			if (start >= lastEnd) {
				ranges[count++] = range;
				lastEnd = RegionSet.endOf(range);
			}
		}
		// The input array is compacted in place and is reused when nothing was dropped.
		return count == ranges.length ? ranges : Arrays.copyOf(ranges, count);
	}
}
