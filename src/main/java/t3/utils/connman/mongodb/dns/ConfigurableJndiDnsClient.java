package t3.utils.connman.mongodb.dns;

import com.mongodb.spi.dns.DnsClient;
import com.mongodb.spi.dns.DnsException;
import com.mongodb.spi.dns.DnsWithResponseCodeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.InitialDirContext;

import org.apache.commons.lang3.StringUtils;
import org.pmw.tinylog.Logger;

import app.utils.Marker;

/**
 * {@link DnsClient} implementation, based on JNDI, that can be instructed to query specific nameservers.
 * <p>
 * If the {@value NAMESERVERS_PROPERTY} System Property is set, the JNDI DNS context is configured to query
 * <strong>only</strong> these nameservers. Otherwise the platform nameservers known to JNDI are queried.
 */
final class ConfigurableJndiDnsClient implements DnsClient, Marker {

	static final String NAMESERVERS_PROPERTY = "3t.dns.servers";
	private static final String DNS_CONTEXT_FACTORY = "com.sun.jndi.dns.DnsContextFactory";
	private static final String DNS_URL_SCHEME = "dns://";
	private static final String JDK_DEFAULT_PROVIDER_URL = "dns:";
	private static final int NON_EXISTENT_DOMAIN_RESPONSE_CODE = 3;
	/**
	 * Read once when the class loads, so setting the property later has no effect on this client
	 * or on whether the Windows client is used.
	 */
	private static final String CONFIGURED_PROVIDER_URL = toProviderUrl(System.getProperty(NAMESERVERS_PROPERTY));

	@Override
	public List getResourceRecordData(final String domainName, final String recordType) {
		return lookUp(new ResourceRecordQuery(domainName, recordType));
	}

	static boolean nameserversConfigured() {
		return CONFIGURED_PROVIDER_URL != null;
	}

	/*
	 * Builds the {@code java.naming.provider.url} value out of the comma or whitespace separated nameserver
	 * list and returns {@code null} when nothing is configured, so that the JRE's default DNS context can be used.
	 */
	static String toProviderUrl(final String nameservers) {
		if (StringUtils.isBlank(nameservers)) {
			return null;
		}
		final String providerUrl = Arrays.stream(nameservers.split("[,\\s]+"))
				.filter(StringUtils::isNotBlank)
				.map(ConfigurableJndiDnsClient::toNameserverUrl)
				.collect(Collectors.joining(" "));
		// Input made only of separators, such as ", ,", counts as not configured.
		return StringUtils.isBlank(providerUrl) ? null : providerUrl;
	}

	private static List lookUp(final ResourceRecordQuery query) {
		return queryEachInTurn(query, nameserversToQuery(), ConfigurableJndiDnsClient::lookUpVia);
	}

	/*
	 * Queries the given nameservers one after the other.
	 * With a single nameserver (or none, when the JRE default is used) the query result, or failure, is returned as is.
	 * Otherwise a nameserver that fails or returns no usable answer is skipped in favor of the next one. If none of the
	 * nameservers gives a usable answer, the last unusable answer is returned, or, when all of them failed, the most
	 * telling failure is thrown.
	 */
	static List queryEachInTurn(final ResourceRecordQuery query, final List<String> nameservers,
								final BiFunction<ResourceRecordQuery, String, List> query_) {
		// With zero or one nameserver there is no fallback, so the result or DnsException reaches
		// the caller unchanged.
		if (nameservers.size() < 2) {
			// A null nameserver leaves the provider URL unset, so JNDI picks its own nameservers.
			return query_.apply(query, nameservers.isEmpty() ? null : nameservers.get(0));
		}
		return askAround(query, nameservers, query_);
	}

	private static List askAround(final ResourceRecordQuery query,
								  final List<String> nameservers,
								  final BiFunction<ResourceRecordQuery, String, List> query_) {
		final List<DnsException> failures = new ArrayList<>();
		List unanswered = null;
		for (final String nameserver : nameservers) {
			try {
				final List records = query_.apply(query, nameserver);
				if (settles(query, records)) {
					return records;
				}
				// Only an empty SRV answer gets here, so this always holds an empty list; it is
				// still preferred over throwing.
				unanswered = records;
			} catch (final DnsException e) {
				failures.add(e);
			}
		}
		if (unanswered != null) {
			return unanswered;
		}
		// Reached only when every nameserver threw. With at least two nameservers, failures is
		// never empty here.
		throw mostTellingOf(failures);
	}

	/*
	 * An empty answer settles the query unless an SRV record is looked up, which another nameserver may still know.
	 */
	private static boolean settles(final ResourceRecordQuery query, final List records) {
		// An empty TXT answer is final. Only SRV lookups move on to the next nameserver.
		return !records.isEmpty() || query.isNotSrv();
	}

	/*
	 * Prefers a failure that carries a DNS response code, otherwise returns the first failure.
	 */
	private static DnsException mostTellingOf(final List<DnsException> failures) {
		return failures.stream()
				.filter(DnsWithResponseCodeException.class::isInstance)
				.findFirst()
				.orElseGet(() -> failures.get(0));
	}

	private static List nameserversToQuery() {
		// When neither a configured nor a platform URL exists, the list is empty and the query
		// goes through the JNDI default context.
		return splitProviderUrl(CONFIGURED_PROVIDER_URL != null ? CONFIGURED_PROVIDER_URL : platformProviderUrl());
	}

	private static String platformProviderUrl() {
		final InitialDirContext context = createDirContext(null);
		try {
			final Object url = context.getEnvironment().get(Context.PROVIDER_URL);
			return url == null ? null : String.valueOf(url);
		} catch (final NamingException e) {
			Logger.debug(e, "Could not read the platform nameserver list from JNDI");
			return null;
		} finally {
			close(context);
		}
	}

	private static List splitProviderUrl(final String providerUrl) {
		if (StringUtils.isBlank(providerUrl)) {
			return Collections.emptyList();
		}
		return Arrays.stream(providerUrl.split("\\s+"))
				.filter(StringUtils::isNotBlank)
				.collect(Collectors.toList());
	}

	/*
	 * Queries the given nameserver, or the platform nameservers when none is given, through a new JNDI DNS context.
	 */
	private static List lookUpVia(final ResourceRecordQuery query, final String nameserver) {
		final String recordType = query.recordType();
		final InitialDirContext context = createDirContext(nameserver);
		try {
			// Only the requested type is asked for. get returns null when the answer has no such
			// attribute.
			final Attribute record = context.getAttributes(query.domainName(), new String[]{recordType})
					.get(recordType);
			if (record == null) {
				Logger.debug("No {0} record found for {1}", recordType, query.domainName());
				return Collections.emptyList();
			}
			final List records = readAll(record);
			Logger.debug("Resolved {0} {1} record(s) for {2} through JNDI ({3})",
					records.size(), recordType, query.domainName(), nameserver == null ? "platform nameservers" : nameserver);
			return records;
		} catch (final NameNotFoundException e) {
			// Response code 3 marks a nonexistent domain; the Windows client reports a missing
			// name the same way.
			throw new DnsWithResponseCodeException(describeFailure(query, nameserver, e), NON_EXISTENT_DOMAIN_RESPONSE_CODE, e);
		} catch (final NamingException e) {
			throw new DnsException(describeFailure(query, nameserver, e), e);
		} finally {
			// Closed on every path, including the exceptions thrown above.
			close(context);
		}
	}

	private static String toNameserverUrl(final String nameserver) {
		if (nameserver.startsWith(DNS_URL_SCHEME)) {
			return nameserver;
		}
		return DNS_URL_SCHEME + (needsBrackets(nameserver) ? '[' + nameserver + ']' : nameserver);
	}

	private static boolean needsBrackets(final String address) {
		return !address.startsWith("[") && address.indexOf(':') != address.lastIndexOf(':');
	}

	private static InitialDirContext createDirContext(final String nameserver) {
		final Hashtable env = new Hashtable<>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, DNS_CONTEXT_FACTORY);
		if (nameserver != null) {
			Logger.debug("Resolving DNS records via nameserver {0}", nameserver);
			env.put(Context.PROVIDER_URL, nameserver);
		}
		try {
			return new InitialDirContext(env);
		} catch (final NamingException e) {
			// An explicitly chosen nameserver never falls back to the default context.
			if (nameserver != null) {
				throw new DnsException("Unable to query the nameserver " + nameserver + '.', e);
			}
			return createDefaultDirContext(env, e);
		}
	}

	/*
	 * Last resort: a default JNDI DNS context that uses the platform default nameservers. Requires the DNS context
	 * factory to be available in the JRE.
	 */
	@SuppressWarnings("unchecked")
	private static InitialDirContext createDefaultDirContext(final Hashtable env, final NamingException error) {
		// Mutates the caller's env; this is safe only because it is not reused afterwards.
		env.put(Context.PROVIDER_URL, JDK_DEFAULT_PROVIDER_URL);
		try {
			return new InitialDirContext(env);
		} catch (final NamingException recoveryError) {
			Logger.debug(recoveryError, "Fallback JNDI DNS context could not be created either");
			// The original error is kept as the cause. The fallback error is only logged.
			throw new DnsException("Unable to support mongodb+srv style connections as the 'com.sun.jndi.dns.DnsContextFactory' class is not available in this JRE. A JNDI context is required for resolving SRV records.", error);
		}
	}

	private static String describeFailure(final ResourceRecordQuery query, final String nameserver, final NamingException cause) {
		// getMessage may be null, so the class name stands in for it.
		final String reason = cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage();
		return "Looking up the " + query.recordType() + " record for " + query.domainName()
				+ " via " + (nameserver == null ? "the platform nameservers" : nameserver)
				+ " failed: " + reason;
	}

	private static List readAll(final Attribute record) throws NamingException {
		final List records = new ArrayList<>();
		final NamingEnumeration values = record.getAll();
		try {
			while (values.hasMore()) {
				records.add(String.valueOf(values.next()));
			}
		} finally {
			// Closed even when reading a value throws.
			close(values);
		}
		return records;
	}

	private static void close(final NamingEnumeration enumeration) {
		try {
			enumeration.close();
		} catch (final NamingException e) {
			Logger.debug(e, "Failed to close the DNS record enumeration");
		}
	}

	private static void close(final InitialDirContext context) {
		try {
			context.close();
		} catch (final NamingException e) {
			Logger.debug(e, "Failed to close the JNDI DNS context");
		}
	}

}
