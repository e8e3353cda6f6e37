/*
 * Two modes, complete and partial, passed to MaskerProvider.maskerFor.
 */
package app.query.masking;

public enum MaskingMode{
	COMPLETE,
	PARTIAL
	;
}
