package t3.utils.document;

/**
 * How NameTreeBuilder treats numeric name segments such as "list.0": not at all, as array
 * indices with gaps closed, as exact indices with null placeholders in the gaps, or with gaps
 * closed and empty values dropped.
 */
public enum NumberingMode {
	/**
	 * No numeric grouping: NameTreeBuilder then never builds elements from names.
	 */
	DO_NOT_DETECT,
	SQUASH,
	EXACT,
	REMOVE_EMPTY
}
