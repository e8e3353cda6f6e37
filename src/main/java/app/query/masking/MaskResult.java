/*
 * Three outcomes a masking pass reports; ListMasker always reports ALL.
 */
package app.query.masking;

public enum MaskResult {
	NONE,DETECTED,ALL
	;
}
