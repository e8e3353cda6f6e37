package app.utils;

/**
 * How much of large values a JSON rendering keeps: everything, binary values cut to a short
 * preview, or binary values and also long objects and arrays cut off.
 */
public enum BlobMode {
	/**
	 * Renders every value in full, with nothing cut off.
	 */
	NONE,
	CUT_OFF_BINARY_BLOBS,
	CUT_OFF_BINARY_BLOBS_OBJECTS_ARRAYS
}
