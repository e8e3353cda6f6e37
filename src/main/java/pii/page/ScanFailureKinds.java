package pii.page;

import com.studio3t.pii.scanner.PiiScanException;

/**
 * The kind of a scan failure, read defensively: reading it may fail with a
 * {@link LinkageError}.
 */
final class ScanFailureKinds {

	private ScanFailureKinds() {
	}

	/**
	 * @return the kind of the failure, {@code "-"} when it is not a {@link PiiScanException}
	 *     or when the kind cannot be read.
	 */
	static String failureKind(final Throwable failure) {
		try {
			// The instanceof test can itself throw a LinkageError when the scanner class cannot be
			// loaded, so it sits inside the try along with the kind read.
			return failure instanceof PiiScanException scan ? scan.kind().name() : "-";
		} catch (final LinkageError ignored) {
			return "-";
		}
	}
}
