package app.support.tools;

import app.utils.Marker;

/**
 * The overall outcome of a check.
 */
public enum CheckStatus implements Marker {

	/**
	 * Declaration order sets ordinal() and compareTo(), so reordering changes both.
	 */
	OK,

	WARNING,

	FAILED,

	NOT_AVAILABLE,

	NOT_APPLICABLE
}
