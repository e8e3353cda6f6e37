package t3.common.license;

/**
 * Who the Access Manager licence of a signed-in session belongs to, as the Access Manager tells
 * it: the user, the user's e-mail address, the organisation and who administers the licence.
 */
public final class ChatTab {

	private final String customerName;
	private final String contactEmail;
	private final String organization;
	private final String administrator;

	/**
	 * The values are stored as given and none is checked for null.
	 */
	public ChatTab(String customerName, String contactEmail, String organization, String administrator) {
		this.customerName = customerName;
		this.contactEmail = contactEmail;
		this.organization = organization;
		this.administrator = administrator;
	}

	public String getCustomerName() {
		return customerName;
	}

	public String getContactEmail() {
		return contactEmail;
	}

	public String getOrganization() {
		return organization;
	}

	public String getAdministrator() {
		return administrator;
	}

	/** The licence entry shown for this Access Manager session. */
	public LicenseEntry toLicense() {
		// Each call wraps this object in a new entry.
		return new AccessManagerLicense(this);
	}
}
