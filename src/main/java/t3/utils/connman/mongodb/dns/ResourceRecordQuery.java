package t3.utils.connman.mongodb.dns;

/**
 * The record type names are the JNDI DNS context names: {@code TXT} and {@code SRV}.
 */
record ResourceRecordQuery(String name,
							String type) {

	private static final String SRV_TYPE = "SRV";

	/**
	 * Case-insensitive, so "srv" also counts. A null type counts as not SRV.
	 */
	boolean isNotSrv() {
		return !SRV_TYPE.equalsIgnoreCase(type);
	}

	public String domainName() {
		return name;
	}

	public String recordType() {
		return type;
	}

}
