package app.utils;

/**
 * Addresses of the documentation, support and product pages the program links to. A constant
 * prints as its address, so it can be put straight into link markup.
 */
public enum DocLinks {

	/** MongoDB shell method reference; method pages are appended to it. */
	docs("https://www.mongodb.com/docs/manual/reference/method/"),
	/**
	 * Same address as docs, under a second name.
	 */
	METHOD_REFERENCE("https://www.mongodb.com/docs/manual/reference/method/"),
	/** MongoDB aggregation stage reference; stage pages are appended to it. */
	STAGE_REFERENCE("https://www.mongodb.com/docs/manual/reference/operator/aggregation/"),

	WEBSITE("https://vendor.example/"),
	/**
	 * HELP and KNOWLEDGE_BASE share one address, as do SUPPORT_CONTACT and SUPPORT_EMAIL.
	 */
	HELP("https://vendor.example/knowledge-base/"),
	KNOWLEDGE_BASE("https://vendor.example/knowledge-base/"),
	GETTING_STARTED("https://vendor.example/knowledge-base/getting-started/"),
	LEARN_MORE("https://vendor.example/knowledge-base/features/"),
	TROUBLESHOOTING("https://vendor.example/knowledge-base/activation-troubleshooting/"),
	LICENSE_SETUP("https://vendor.example/knowledge-base/license-setup/"),
	SQL_QUERY_GUIDE("https://vendor.example/knowledge-base/sql-query/"),
	SQL_MIGRATION("https://vendor.example/knowledge-base/sql-migration/"),
	PURCHASE_LICENSE("https://vendor.example/buy/"),
	CONTACT_SUPPORT("https://vendor.example/support/"),
	FEATURE_REQUEST("https://vendor.example/feature-request/"),
	FEEDBACK("https://vendor.example/feedback/"),
	/**
	 * A mail address rather than a web page; a mail link needs a mailto: prefix in front of it.
	 */
	SUPPORT_CONTACT("support@vendor.example"),
	SUPPORT_EMAIL("support@vendor.example");

	/**
	 * Enum static fields are set after all the constants, so SUPPORT_EMAIL already exists here.
	 */
	public static final String supportEmail = SUPPORT_EMAIL.getUrl();
	public static final String licenseManagerUrl = "https://vendor.example/license-manager/";
	public static final String communityEditionUrl = "https://vendor.example/download/community/";
	public static final String licenseLabel = "License Agreement";

	private final String url;

	DocLinks(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public String toUrl() {
		return url;
	}

	public String baseUrl() {
		return url;
	}

	/**
	 * getUrl, toUrl and baseUrl return the same text.
	 */
	@Override
	public String toString() {
		return url;
	}
}
