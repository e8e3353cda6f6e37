// Stand-in for the PII scanner library (a native engine that no registry serves): only the members
// this program calls. See PiiScanner.
package com.studio3t.pii.scanner;

/** A kind of personal data; the wire id is the constant's name. */
public enum Category {
	NAME,
	EMAIL,
	PHONE,
	ADDRESS,
	DOB,
	SSN,
	NATIONAL_ID,
	CREDIT_CARD,
	BANK_ACCOUNT,
	HEALTH,
	CREDENTIALS,
	IP_ADDRESS,
	DEVICE_ID;

	public String wireId() {
		return name();
	}
}
