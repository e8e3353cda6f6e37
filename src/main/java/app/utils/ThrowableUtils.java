package app.utils;

import com.google.common.base.Strings;
import com.mongodb.MongoCommandException;
import com.mongodb.MongoException;
import com.mongodb.MongoQueryException;
import com.mongodb.MongoServerException;
import com.mongodb.MongoSocketException;
import com.mongodb.MongoSocketReadException;
import com.mongodb.MongoTimeoutException;
import com.mongodb.connection.ServerDescription;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.file.InvalidPathException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import net.schmizz.sshj.common.SSHException;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.cert.CertException;
import org.bson.BsonDocument;
import org.bson.BsonValue;
import org.bson.json.JsonParseException;
import org.ietf.jgss.GSSException;
import org.pmw.tinylog.Logger;

import app.veltavio.QueryException;
import app.utils.hex.MongoConverter;
import t3.utils.mongo.json.parse.ProjectionParser;
import app.utils.docsview.DocsViewException;
import t3.utils.document.DocumentAttribute;
import t3.utils.conversion.ConversionException;
import t3.utils.ssh.TunnelException;

public class ThrowableUtils
{
	private ThrowableUtils()
	{
		// NOP
	}

	/**
	 * Writes tr and each of its causes on its own line, indented by depth. Depth 0 starts with
	 * "|_/ ", depth 1 with "|____/ " and depth 2 with "|_______/ ". A null input gives an empty
	 * string.
	 */
	public static String formatCauseChain(Throwable tr)
	{
		if (tr == null)
		{
			return "";
		}

		StringBuilder stringBuilder = new StringBuilder();

		int i = 0;
		while (tr != null)
		{
			stringBuilder.append("\n");
			String msg = "|" + StringUtils.repeat("___", i) + "_";
			// Each continuation line of a multi-line description gets the same prefix plus "... ",
			// so it stays under its own header.
			String description = describe(tr, Throwable::toString).trim().replaceAll("\\n", "\n" + msg + "... ");
			stringBuilder.append(msg);
			stringBuilder.append("/ ");
			stringBuilder.append(description);
			tr = tr.getCause();
			i++;
		}
		return stringBuilder.toString();
	}

	/**
	 * Converts a {@link Throwable} into a string description. For exception types without a specific
	 * description, the simple name of the exception class is prefixed to the message of the exception.
	 *
	 * @param tr {@link Throwable} (ideally an exception) to be described
	 * @return the description of the exception, e.g. "TimeoutException: Timed out"
	 */
	public static String describeWithType(Throwable tr)
	{
		return describe(tr, cause -> String.format("%s: %s", cause.getClass().getSimpleName(), cause.getMessage()));
	}

	/**
	 * Order matters: a subclass has to be tested before its superclass, or the broader label wins.
	 * tr must be non-null, because the fallback dereferences it.
	 */
	public static String describe(Throwable tr, Function<Throwable, String> function)
	{
		if (tr instanceof UnknownHostException)
		{
			return String.format("Unknown host: %s", tr.getMessage());
		}
		if (tr instanceof NullPointerException)
		{
			return String.format("Null pointer: %s", tr.getMessage());
		}
		if (tr instanceof InvalidPathException)
		{
			return String.format("Invalid path: %s", tr.getMessage());
		}
		if (tr instanceof IllegalStateException)
		{
			return String.format("Illegal state: %s", tr.getMessage());
		}
		if (tr instanceof IllegalArgumentException)
		{
			return String.format("Illegal argument: %s", tr.getMessage());
		}
		if (tr instanceof UnsupportedOperationException)
		{
			return String.format("Unsupported operation: %s", tr.getMessage());
		}
		if (tr instanceof FileNotFoundException)
		{
			return String.format("File not found: %s", tr.getMessage());
		}
		if (isNamed(tr, "ExecutableNotFoundException"))
		{
			return String.format("Executable not found: %s", tr.getMessage());
		}
		if (tr instanceof IndexOutOfBoundsException)
		{
			return String.format("Index out of bounds: %s", tr.getMessage());
		}
		if (tr instanceof NoSuchElementException)
		{
			return String.format("Element not found: %s", tr.getMessage());
		}
		if (tr instanceof NoSuchAlgorithmException)
		{
			return String.format("Algorithm not found: %s", tr.getMessage());
		}
		if (tr instanceof ConversionException)
		{
			return String.format("JSON parsing error: %s at line %d, col %d",
				tr.getMessage(),
				((ConversionException) tr).getLine(),
				((ConversionException) tr).getColumn()
			);
		}
		if (tr instanceof JsonParseException)
		{
			return String.format("JSON parsing error: %s", tr.getMessage());
		}
		if (tr instanceof DocsViewException)
		{
			return String.format("Operation error: %s", tr.getMessage());
		}
		if (tr instanceof SSLException)
		{
			return String.format("SSL error: %s", tr.getMessage());
		}
		if (isNamed(tr, "SslFactoryException"))
		{
			return String.format("SSL Factory error: %s", tr.getMessage());
		}
		if (tr instanceof CertificateException || tr instanceof CertException)
		{
			return String.format("Certificate error: %s", tr.getMessage());
		}
		if (isNamed(tr, "CertificateProviderException"))
		{
			return String.format("Certificate Provider error: %s", tr.getMessage());
		}
		if (tr instanceof NoSuchProviderException)
		{
			return String.format("Security Provider not found: %s", tr.getMessage());
		}
		if (tr instanceof KeyStoreException)
		{
			return String.format("KeyStore error: %s", tr.getMessage());
		}
		if (tr instanceof TunnelException || tr instanceof SSHException)
		{
			return String.format("SSH Tunnel error: %s", tr.getMessage());
		}
		// MongoSocketException and MongoServerException are MongoException subclasses, so both
		// have to stay above the generic MongoException branch.
		if (tr instanceof MongoSocketException)
		{
			return String.format("Connection error (%s): %s",
				tr.getClass().getSimpleName(),
				formatMongoMessage((MongoException) tr)
			);
		}
		if (tr instanceof MongoServerException)
		{
			return String.format("Mongo Server error (%s): %s",
				tr.getClass().getSimpleName(),
				formatMongoMessage((MongoException) tr)
			);
		}
		if (tr instanceof MongoException)
		{
			return String.format("Database error (%s): %s",
				tr.getClass().getSimpleName(),
				formatMongoMessage((MongoException) tr)
			);
		}
		if (tr instanceof GSSException)
		{
			return String.format("GSS error: %s", tr.getMessage());
		}
		if (isNamed(tr, "InvalidQueryException"))
		{
			return String.format("Invalid %s", tr.getMessage());
		}
		// Adds the "SQL error" prefix only when the message lacks it, so the prefix is not
		// doubled.
		if (tr instanceof QueryException)
		{
			return ((QueryException) tr).getMessage().startsWith("SQL error") ?
				tr.getMessage() :
				String.format("SQL error: %s", tr.getMessage());
		}
		if (tr instanceof SQLException)
		{
			return String.format("SQL error (%s): %s (state: %s, errcode: %d)",
				tr.getClass().getSimpleName(),
				tr.getMessage(),
				((SQLException) tr).getSQLState(),
				((SQLException) tr).getErrorCode()
			);
		}
		// UnknownHostException, FileNotFoundException, SSLException and SocketException are
		// IOException subclasses, so they have to stay above the IOException branch.
		if (tr instanceof SocketException)
		{
			return String.format("Socket error: %s", tr.getMessage());
		}
		if (tr instanceof IOException)
		{
			return String.format("I/O error: %s", tr.getMessage());
		}
		// With no function the raw message is used. A null or empty result falls back to the
		// simple class name, so the result is never empty.
		String result = function != null ? function.apply(tr) : tr.getMessage();
		return Strings.isNullOrEmpty(result) ? tr.getClass().getSimpleName() : result;
	}

	/**
	 * Walks the chain, starting with tr itself, and returns the first instance of clazz. Returns
	 * null when there is none or when tr is null.
	 */
	public static <T extends Throwable> T findCause(Throwable tr, Class<T> clazz)
	{
		while (tr != null)
		{
			if (clazz.isInstance(tr))
			{
				return clazz.cast(tr);
			}
			tr = tr.getCause();
		}
		return null;
	}

	/**
	 * What the function gives for tr and for each of its causes, outermost first, one per line;
	 * blank results and results already taken are left out. A null input gives an empty string.
	 */
	public static String extractFromCauses(Throwable tr, Function<Throwable, String> function)
	{
		StringBuilder result = new StringBuilder();
		for (; tr != null; tr = tr.getCause())
		{
			String part = function.apply(tr);
			if (StringUtils.isNotBlank(part) && result.indexOf(part) < 0)
			{
				result.append(result.length() == 0 ? "" : "\n").append(part);
			}
		}
		return result.toString();
	}

	/**
	 * Whether the error is of a class of the given simple name (or a subclass of one): the
	 * executable, SSL, certificate and query-parse errors of other parts of the program are known
	 * here by name only.
	 */
	private static boolean isNamed(Throwable tr, String simpleName)
	{
		for (Class<?> c = tr.getClass(); c != null && c != Throwable.class; c = c.getSuperclass())
		{
			if (c.getSimpleName().equals(simpleName))
			{
				return true;
			}
		}
		return false;
	}

	private static final String errmsgKey = "errmsg";
	private static final String prematureEofText = "Prematurely reached end of stream";
	private static final String closedConnectionText =
		"The server closed the connection before replying. Connections left idle are often dropped this way — trying again usually reconnects.";

	/**
	 * Appends the detailed description of an error to a base message. The format of the description is:
	 * <code>[base message]\n\n[error description]\n\nStacktrace: [cause chain]</code>, where the stacktrace
	 * part is only added when the error has a cause.
	 *
	 * @param base base message for which the details are required
	 * @param e    the error for which the details are required
	 * @return detailed message for the error
	 */
	public static String appendErrorDetail(String base, Throwable e)
	{
		// Returns base unchanged, which may be null, when there is no error.
		if (e == null)
		{
			return base;
		}

		String description = String.join("\n\n",
			Strings.nullToEmpty(base).trim(),
			ThrowableUtils.describe(e, Throwable::getMessage)
		).trim();
		// With no cause, the chain would only repeat the description already given.
		if (e.getCause() == null)
		{
			return description;
		}
		return String.join("\n\n", description, "Stacktrace: " + formatCauseChain(e)).trim();
	}

	/**
	 * Extended version of {@link #appendErrorDetail(String, Throwable)}, returning a summary and the details
	 * separately in an {@link ErrorInfo}.
	 *
	 * @param base base message for which the details are required
	 * @param e    the error for which the details are required
	 * @return {@link ErrorInfo}, storing the summary and the details of the error
	 */
	public static ErrorInfo splitErrorMessage(String base, Throwable e)
	{
		if (e == null)
		{
			return new ErrorInfo(Strings.nullToEmpty(base).trim(), "");
		}
		// The chain is built before the branch because both outcomes use it.
		String stackTrace = formatCauseChain(e).trim();
		String commandErrmsg = extractCommandError(e);
		boolean hasErrmsg = !commandErrmsg.isEmpty();

		// With a server errmsg, the detail is the base plus the cause chain. Otherwise the detail
		// is the base plus the described failure, and the chain becomes the details.
		String detail = String.join("\n\n",
			Strings.nullToEmpty(base).trim(),
			hasErrmsg ? stackTrace : describeFailure(e)
		).trim();

		// with a server errmsg, the errmsg is the summary and everything else goes to the details
		return hasErrmsg
			? new ErrorInfo(commandErrmsg, detail)
			: new ErrorInfo(detail, stackTrace);
	}

	/**
	 * Determines whether {@code e} is an error with a specific recognition, rather than a fallback to
	 * the generic exception message.
	 * <p>
	 * Two kinds are recognized: a server-reported command error carrying an {@code errmsg}
	 * (a {@link MongoQueryException} or {@link MongoCommandException} in the cause chain), and a
	 * connection closed before a reply (see {@link #isConnectionClosed(Throwable)}).
	 * </p>
	 *
	 * @param e the error to check
	 * @return {@code true} when the error is recognized.
	 */
	public static boolean isKnownError(Throwable e)
	{
		return !extractCommandError(e).isEmpty() || isConnectionClosed(e);
	}

	/**
	 * The summary of {@link #splitErrorMessage(String, Throwable)}.
	 *
	 * @param base base message for which the details are required
	 * @param e    the error for which the details are required
	 * @return the summary
	 */
	public static String getSummary(String base, Throwable e)
	{
		return splitErrorMessage(base, e).getSummary();
	}

	/**
	 * Describes a failure that carries no {@code errmsg}. A connection closed before a reply gets
	 * an explanation instead of the driver message.
	 */
	private static String describeFailure(Throwable e)
	{
		return isConnectionClosed(e) ? closedConnectionText : describe(e, Throwable::getMessage);
	}

	/**
	 * Whether the error shows the connection was closed before a reply. This is either a
	 * {@link MongoSocketReadException} about the premature end of stream in the cause chain, or a
	 * {@link MongoTimeoutException} whose server descriptions all carry such an exception.
	 */
	private static boolean isConnectionClosed(Throwable e)
	{
		if (isPrematureEof(findCause(e, MongoSocketReadException.class)))
		{
			return true;
		}
		MongoTimeoutException timeout = findCause(e, MongoTimeoutException.class);
		// The driver describes the cluster, with each server's exception, in the timeout's
		// message; the connection was closed when that names the premature end of stream.
		return timeout != null && StringUtils.contains(timeout.getMessage(), prematureEofText);
	}

	private static boolean isPrematureEof(MongoSocketReadException sre)
	{
		return sre != null && StringUtils.contains(sre.getMessage(), prematureEofText);
	}

	/**
	 * Extracts the server-side error message from the cause chain. The {@code errmsg} of a
	 * {@link MongoQueryException} is preferred; otherwise the one of a {@link MongoCommandException}
	 * is used. Returns an empty string if there is none.
	 */
	private static String extractCommandError(Throwable e)
	{
		// The query errmsg is checked first, so it wins even when a command exception also sits in
		// the chain.
		String queryErrmsg = extractErrmsg((MongoCommandException) findCause(e, MongoQueryException.class));
		if (!queryErrmsg.isEmpty())
		{
			return queryErrmsg;
		}

		return extractErrmsg(findCause(e, MongoCommandException.class));
	}

	private static String extractErrmsg(MongoCommandException cmdExn)
	{
		if (cmdExn == null)
		{
			return "";
		}

		BsonDocument rsp = cmdExn.getResponse();
		if (rsp == null)
		{
			return "";
		}

		// The key match ignores case. Non-string and blank values are skipped, and the first
		// remaining value wins, trimmed.
		return rsp.entrySet().stream()
			.filter(e -> errmsgKey.equalsIgnoreCase(e.getKey()))
			.map(Map.Entry::getValue)
			.filter(BsonValue::isString)
			.map(v -> v.asString().getValue().trim())
			.filter(Predicate.not(String::isEmpty))
			.findFirst()
			.orElse("");
	}

	/**
	 * MULTILINE makes ^ match at every line start, so a section header is found anywhere in the
	 * report. "|_" matches the headers written by formatCauseChain.
	 */
	private static final Pattern sectionPattern = Pattern.compile("^Stacktrace:|^Details:|^\\|_", Pattern.MULTILINE);
	/**
	 * Matches one cause header prefix, e.g. "|____/ ".
	 */
	static final Pattern stackHeaderPattern = Pattern.compile("^\\|_+/\\s*");

	/**
	 * Splits an error report into a summary (everything before the first section) and a stacktrace
	 * section (starting at {@code Stacktrace:}, {@code Details:}, or an unprefixed {@code |_+} cause
	 * header).
	 */
	public static ErrorInfo splitStacktrace(String report)
	{
		String input = Strings.nullToEmpty(report);
		Matcher matcher = sectionPattern.matcher(input);
		// With no section, the whole report is the summary.
		if (!matcher.find())
		{
			return new ErrorInfo(input.trim(), "");
		}

		String summary = input.substring(0, matcher.start()).trim();
		String stacktrace = input.substring(matcher.start()).trim();
		return new ErrorInfo(summary, stacktrace);
	}

	/**
	 * Creates and returns a text description of a throwable and its cause chain.
	 *
	 * @param throwable to be described. Can be {@code null}.
	 * @return description of a throwable and its causes.
	 */
	public static String describeTrimmed(Throwable throwable)
	{
		if (throwable == null)
		{
			return "";
		}
		return formatCauseChain(throwable).trim();
	}

	/**
	 * Formats any combination of base message, summary and details into one string, and trims
	 * the whitespace around it.
	 *
	 * @param base    base message of the error.
	 * @param summary summary of the error.
	 * @param details details to be added to the summary. This are addition details to the base message.
	 * @return formatted details of the operation error.
	 */
	public static String formatDetails(String base, String summary, String details)
	{
		// The labels are always written, so all-null input still yields ":  More details:".
		return String.format("%s: %s More details: %s",
			Strings.nullToEmpty(base),
			Strings.nullToEmpty(summary),
			Strings.nullToEmpty(details)
		).trim();
	}

	private static final MongoConverter MONGO_CONVERTER = new MongoConverter();

	/**
	 * Without DOTALL, "." does not cross line breaks, so only a message with everything on one
	 * line is matched.
	 */
	private static final Pattern responsePattern = Pattern.compile("^(?<msg>.*)The full response is (?<response>.*)$");

	public static String formatMongoMessage(MongoException me)
	{
		String message = me.getMessage();
		try
		{
			Matcher m = responsePattern.matcher(message);
			if (!m.find())
			{
				return message;
			}
			// Any failure to parse or format the response falls back to the raw message and is
			// logged only at debug level.
			DocumentAttribute doc = new ProjectionParser().parse(m.group("response"), false);
			doc.setName("response");
			String json = MONGO_CONVERTER.getFormatter().format(doc).text;
			return String.format("%s%n%nThe full response is:%n%s", m.group("msg"), json);
		}
		catch (Exception e)
		{
			Logger.debug(e, "Failed to parse the response of the command exception");
			return message;
		}
	}
}
