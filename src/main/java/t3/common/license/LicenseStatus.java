/*
 * States a stored license can report; only VERIFIED makes storage count as verified.
 */
package t3.common.license;

public enum LicenseStatus {
	VERIFIED,
	NEVER_VERIFIED,
	NEEDS_REVERIFICATION; 
}
