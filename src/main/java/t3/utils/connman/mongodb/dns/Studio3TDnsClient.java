package t3.utils.connman.mongodb.dns;

import com.mongodb.spi.dns.DnsClient;

import java.util.List;
import java.util.Optional;

import org.pmw.tinylog.Logger;

import app.utils.Marker;

/**
 * {@link DnsClient} implementation used for resolving the SRV and TXT records of {@code mongodb+srv}
 * connection strings.
 * <p>
 * On Windows, unless nameservers are configured through the {@value ConfigurableJndiDnsClient#NAMESERVERS_PROPERTY}
 * System Property, the lookup is first done by {@link WindowsDnsClient}, built on the platform DNS client API.
 * When that fails, or finds no SRV record, the JNDI based {@link ConfigurableJndiDnsClient} is used, which is also
 * the only resolver on other platforms.
 */
public final class Studio3TDnsClient implements DnsClient, Marker {

	private static final Studio3TDnsClient INSTANCE = new Studio3TDnsClient();

	/*nullable*/
	private final DnsClient platformClient;
	private final DnsClient jndiClient;

	private Studio3TDnsClient() {
		// Configured nameservers disable the Windows client, so only those nameservers are ever
		// queried.
		this(ConfigurableJndiDnsClient.nameserversConfigured() ? null : WindowsDnsClient.createOrNull(), new ConfigurableJndiDnsClient());
	}

	/**
	 * A null platformClient means every lookup goes through JNDI alone.
	 */
	Studio3TDnsClient(final DnsClient platformClient, final DnsClient jndiClient) {
		this.platformClient = platformClient;
		this.jndiClient = jndiClient;
	}

	public static Studio3TDnsClient getInstance() {
		return INSTANCE;
	}

	@Override
	public List getResourceRecordData(final String domainName, final String recordType) {
		final ResourceRecordQuery query = new ResourceRecordQuery(domainName, recordType);
		// An empty Optional means "try JNDI". Any JNDI failure propagates to the caller.
		return (List) resolveThroughPlatform(query).orElseGet(() -> resolveThroughJndi(query));
	}

	private Optional resolveThroughPlatform(final ResourceRecordQuery query) {
		if (platformClient == null) {
			return Optional.empty();
		}
		try {
			final List records = platformClient.getResourceRecordData(query.domainName(), query.recordType());
			// An empty SRV answer falls through to JNDI, but an empty TXT answer is returned as
			// final.
			if (records.isEmpty() && !query.isNotSrv()) {
				Logger.warn("The platform resolver found no SRV record for {0} \u2014 trying JNDI", query.domainName());
				return Optional.empty();
			}
			Logger.info("Resolved {0} {1} record(s) for {2} through the platform resolver",
					records.size(), query.recordType(), query.domainName());
			return Optional.of(records);
		} catch (final RuntimeException | LinkageError e) {
			Logger.warn(e, "The platform resolver could not look up the {0} record for {1} \u2014 falling back to JNDI",
					query.recordType(), query.domainName());
			return Optional.empty();
		}
	}

	private List resolveThroughJndi(final ResourceRecordQuery query) {
		final List records = jndiClient.getResourceRecordData(query.domainName(), query.recordType());
		Logger.info("Resolved {0} {1} record(s) for {2} through JNDI", records.size(), query.recordType(), query.domainName());
		return records;
	}

}
