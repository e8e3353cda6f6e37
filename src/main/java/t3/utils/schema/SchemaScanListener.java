package t3.utils.schema;

import t3.utils.document.DocumentAttribute;

/** Told when a schema scan of a collection is done: the fields found, and whether it ran out of time. */
public interface SchemaScanListener {

	/**
	 * timeout is true when the scan ran out of time instead of finishing.
	 */
	void schemaScanDone(DocumentAttribute schema, boolean timeout);
}
