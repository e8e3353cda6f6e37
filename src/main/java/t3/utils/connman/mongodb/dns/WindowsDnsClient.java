/*
 * Resolves SRV and TXT records through the Windows DNS client API and maps its status codes onto
 * the MongoDB DNS exceptions. A type name is turned into its numeric code, DnsQuery_W fills a
 * native record list, and DnsRecordParser reads that list before it is freed. Instances come only
 * from createOrNull, which returns null off Windows or when the library cannot be loaded, so
 * callers must check for null.
 */
package t3.utils.connman.mongodb.dns;

import com.mongodb.spi.dns.DnsClient;
import com.mongodb.spi.dns.DnsException;
import com.mongodb.spi.dns.DnsWithResponseCodeException;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.ptr.PointerByReference;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.SystemUtils;
import org.pmw.tinylog.Logger;

import app.utils.Marker;

/**
 * {@link DnsClient} implementation that resolves the query through the Windows DNS client API, {@code Dnsapi.dll},
 * provided by {@link Dnsapi}.
 * <p>
 * The lookups are plain standard DNS queries, {@code DnsQuery_W(DNS_QUERY_STANDARD)}.
 */
final class WindowsDnsClient implements DnsClient, Marker {

	private static final int ERROR_SUCCESS = 0;
	/**
	 * Dnsapi status codes; 9003 is reported as response code 3, the same code
	 * ConfigurableJndiDnsClient uses for a non-existent domain.
	 */
	private static final int DNS_ERROR_RCODE_FORMAT_ERROR = 9001;
	private static final int DNS_ERROR_RCODE_SERVER_FAILURE = 9002;
	private static final int DNS_ERROR_RCODE_NAME_ERROR = 9003;
	private static final int DNS_ERROR_RCODE_NOT_IMPLEMENTED = 9004;
	private static final int DNS_ERROR_RCODE_REFUSED = 9005;
	private static final int DNS_INFO_NO_RECORDS = 9501;
	private static final int NON_EXISTENT_DOMAIN_RESPONSE_CODE = 3;

	private final Dnsapi dnsapi;

	private WindowsDnsClient(final Dnsapi dnsapi) {
		this.dnsapi = dnsapi;
	}

	/**
	 * @nullable
	 */
	static WindowsDnsClient createOrNull() {
		if (!SystemUtils.IS_OS_WINDOWS) {
			return null;
		}
		try {
			// Catching LinkageError as well covers a missing or unloadable native library, which
			// surfaces as an error rather than an exception.
			return new WindowsDnsClient(Native.load("Dnsapi", Dnsapi.class));
		} catch (final RuntimeException | LinkageError e) {
			Logger.warn(e,
					"Could not load the Windows DNS client \u2014 mongodb+srv connections will be resolved through JNDI instead");
			return null;
		}
	}

	@Override
	public List getResourceRecordData(final String domainName, final String recordType) {
		// An unsupported type throws here, before the native call, so there is no record list to
		// free.
		final short recordTypeCode = toRecordType(recordType);
		final PointerByReference resultHolder = new PointerByReference();
		final int responseCode = dnsapi.DnsQuery_W(new WString(domainName), recordTypeCode, Dnsapi.DNS_QUERY_STANDARD, null,
				resultHolder, null);
		// The list pointer is read before the try so that the finally block frees whatever the
		// call allocated, even when the status is an error.
		final Pointer recordList = resultHolder.getValue();
		try {
			// No records is an empty answer rather than a failure, so a caller can still try
			// another resolver on an empty SRV result.
			if (responseCode == DNS_INFO_NO_RECORDS) {
				return Collections.emptyList();
			}
			if (responseCode == DNS_ERROR_RCODE_NAME_ERROR) {
				throw new DnsWithResponseCodeException("DNS name not found: " + domainName, NON_EXISTENT_DOMAIN_RESPONSE_CODE, null);
			}
			if (responseCode != ERROR_SUCCESS) {
				throw new DnsException("Looking up the " + recordType + " record for " + domainName + " failed: " + describe(responseCode), null);
			}
			return DnsRecordParser.collectRecords(recordList, recordTypeCode);
		} finally {
			if (recordList != null) {
				dnsapi.DnsRecordListFree(recordList, Dnsapi.DNS_FREE_RECORD_LIST);
			}
		}
	}

	private static short toRecordType(final String recordType) {
		if ("SRV".equalsIgnoreCase(recordType)) {
			return DnsRecordParser.SRV_TYPE;
		}
		if ("TXT".equalsIgnoreCase(recordType)) {
			return DnsRecordParser.TXT_TYPE;
		}
		throw new DnsException("Unsupported DNS record type: " + recordType, null);
	}

	/*
	 * Describes the DNS error states that are told apart; any other status is reported with its raw code.
	 */
	private static String describe(final int responseCode) {
		// 9003 and 9501 are handled before this is called, so they have no case here.
		return switch (responseCode) {
			case DNS_ERROR_RCODE_FORMAT_ERROR -> "the query was malformed (9001)";
			case DNS_ERROR_RCODE_SERVER_FAILURE -> "the DNS server failed (9002)";
			case DNS_ERROR_RCODE_NOT_IMPLEMENTED -> "the DNS server cannot answer it (9004)";
			case DNS_ERROR_RCODE_REFUSED -> "the DNS server refused it (9005)";
			default -> "DnsQuery_W returned status " + responseCode;
		};
	}

}
