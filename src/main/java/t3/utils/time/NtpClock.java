package t3.utils.time;

import java.io.IOException;
import java.net.InetAddress;
import java.time.Instant;
import java.util.Date;

import org.apache.commons.net.ntp.NTPUDPClient;

/**
 * Queries an NTP server for the current time.
 */
public class NtpClock {

	private static final String NTP_HOST = "time.google.com";

	private static final byte[] NTP_ADDRESS =  {(byte) 216, (byte) 239, 0x23, 0x0 };

	/** System property naming another NTP host (tests and local runs name this machine). */
	public static final String NTP_HOST_PROPERTY = "3t.ntpHost";

	/**
	 * Directly access the NTP server to get the current time.
	 *
	 * @param timeoutMillis the timeout in milliseconds
	 * @return the current time according to the NTP server
	 * @throws IOException on error
	 */
	public static Instant fetchNetworkTime(int timeoutMillis) throws IOException {

		NTPUDPClient timeClient = new NTPUDPClient();
		// Without the property, getByAddress performs no name lookup; the request goes straight to
		// the fixed address.
		String host = System.getProperty(NTP_HOST_PROPERTY);
		InetAddress inetAddress = host != null ? InetAddress.getByName(host) : InetAddress.getByAddress(NTP_ADDRESS);
		// The timeout must be set before getTime for it to apply to that request.
		timeClient.setDefaultTimeout(timeoutMillis);

		// Uses the server's transmit timestamp as-is, with no correction for round-trip delay.
		long returnTime = timeClient.getTime(inetAddress).getMessage().getTransmitTimeStamp().getTime(); // server time
		return new Date(returnTime).toInstant();
	}


}
