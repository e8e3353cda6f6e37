package t3.utils.export;

/**
 * What a copy into a database can offer, from where the source stands: another database
 * ({@link #DEFAULT}), the same database ({@link #DUPLICATE}), the very collection it came from or a
 * batch of several ({@link #COPY_INTO_SELF}), or an object that can only be replaced
 * ({@link #REPLACE_ONLY}).
 */
public enum ExportMode {
	/**
	 * Only DEFAULT lets ExportDialog offer APPEND.
	 */
	DEFAULT,
	DUPLICATE,
	COPY_INTO_SELF,
	REPLACE_ONLY
}
