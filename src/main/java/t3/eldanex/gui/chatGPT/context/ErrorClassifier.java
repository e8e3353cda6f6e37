package t3.eldanex.gui.chatGPT.context;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.SocketTimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Classifies exceptions into category codes.
 * Thread-safe: all state is local to the classify call.
 */
class ErrorClassifier
{
	private static final Pattern STATUS_CODE_PATTERN =
		Pattern.compile("status code (\\d{3})");

	/**
	 * Maps an exception to an ErrorInfo with category, HTTP status (if any), and exception class name.
	 * Uses message patterns and type checks only; never throws.
	 */
	static ErrorInfo classify(Exception ex)
	{
		if (ex == null)
		{
			return new ErrorInfo("UNKNOWN", 0, "");
		}
		String exceptionClass = ex.getClass().getSimpleName();
		String message = ex.getMessage();
		if (message != null)
		{
			// An embedded HTTP status code takes precedence over every type check below.
			Matcher m = STATUS_CODE_PATTERN.matcher(message);
			if (m.find())
			{
				int statusCode = Integer.parseInt(m.group(1));
				return new ErrorInfo(statusCategory(statusCode), statusCode, exceptionClass);
			}
		}
		// SSL is tested before timeout and network, so a TLS failure that is also an IOException
		// is reported as SSL.
		if (isSslError(ex))
		{
			return new ErrorInfo("SSL", 0, exceptionClass);
		}
		if (isTimeoutError(ex))
		{
			return new ErrorInfo("TIMEOUT", 0, exceptionClass);
		}
		if (isNetworkError(ex))
		{
			return new ErrorInfo("NETWORK", 0, exceptionClass);
		}
		// With no status, SSL, timeout or I/O match, an IllegalStateException is taken as a
		// configuration problem.
		if (ex instanceof IllegalStateException)
		{
			return new ErrorInfo("CONFIG", 0, exceptionClass);
		}
		return new ErrorInfo("UNKNOWN", 0, exceptionClass);
	}

	// Returns the error category that matches an HTTP status code.
	private static String statusCategory(int statusCode)
	{
		if (statusCode == 401 || statusCode == 403)
		{
			return "AUTH";
		}
		if (statusCode == 429)
		{
			return "RATE_LIMIT";
		}
		// Any 5xx code is a server error; every other code not matched above, including 1xx to
		// 3xx, falls into the client error category.
		if (statusCode >= 500)
		{
			return "SERVER_ERROR";
		}
		return "CLIENT_ERROR";
	}

	// Returns true for I/O exceptions or an exception whose direct cause is an IOException.
	private static boolean isNetworkError(Exception ex)
	{
		if (ex instanceof UncheckedIOException || ex instanceof IOException)
		{
			return true;
		}
		Throwable cause = ex.getCause();
		// Only the direct cause is checked here, unlike the SSL and timeout checks, which walk the
		// whole cause chain.
		return cause instanceof IOException;
	}

	// Detects TLS/SSL failures from exception name or message text along the cause chain.
	private static boolean isSslError(Exception ex)
	{
		for (Throwable cause = ex; cause != null; cause = cause.getCause())
		{
			if (containsSslKeyword(cause.getMessage())
				|| containsSslKeyword(cause.getClass().getSimpleName()))
			{
				return true;
			}
		}
		return false;
	}

	// Searches a string for SSL/TLS failure indicators.
	private static boolean containsSslKeyword(String text)
	{
		if (text == null)
		{
			return false;
		}
		// The plain "ssl" and "tls" checks already cover the two exception names, so any text
		// containing them matches.
		String lower = text.toLowerCase();
		return lower.contains("sslhandshakeexception")
			|| lower.contains("notsslrecordexception")
			|| lower.contains("ssl")
			|| lower.contains("tls");
	}

	// Returns true when the cause chain contains a socket timeout or a timeout message.
	private static boolean isTimeoutError(Exception ex)
	{
		for (Throwable cause = ex; cause != null; cause = cause.getCause())
		{
			if (cause instanceof SocketTimeoutException)
			{
				return true;
			}
			String msg = cause.getMessage();
			// Any message containing "timeout", whatever the case, counts, even without a
			// SocketTimeoutException.
			if (msg != null && msg.toLowerCase().contains("timeout"))
			{
				return true;
			}
		}
		return false;
	}
}
