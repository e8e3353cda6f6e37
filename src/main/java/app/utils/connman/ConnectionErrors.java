/*
 * Turns a connection failure into a readable message. describeError pulls the message text from
 * the cause chain and tries each message matcher in a fixed order, keeping the first non-null
 * friendly text. If a ClusterTimeoutException is in the chain, it then appends one block per
 * server. buildMessage puts the friendly text, or the raw text when none matched, ahead of an
 * optional stack trace and a details section.
 */
package app.utils.connman;

import com.google.common.base.Strings;
import com.mongodb.MongoCommandException;
import com.mongodb.connection.ClusterDescription;
import com.mongodb.connection.ServerDescription;

import java.util.function.Supplier;

import org.ietf.jgss.GSSException;

import app.utils.ThrowableUtils;
import app.utils.connman.mongodb.ClusterTimeoutException;

public class ConnectionErrors {

  public static String describeError(Throwable mainException, ConnectionSettings connectionSettings) {

    // The first message found in the cause chain drives all the string matchers below, so a
    // wording buried in a nested cause still matches.
    String mainExceptionMsg = ThrowableUtils.extractFromCauses(mainException, Throwable::getMessage);
    String stacktrace = ThrowableUtils.formatCauseChain(mainException);
    String prettyMsg = null;
    String clusterDescription = null;

    // Each matcher reads this one context, so the message, settings and exception are computed
    // once.
    ErrorContext ctx = new ErrorContext(mainExceptionMsg, connectionSettings, mainException);

    /*
    - parse the exception msg and make a user-friendlier message from it
    - special case of X509 auth
    - if it's a MongoTimeoutException, try to extract the server descriptions and append them
    If any of the above gave us a pretty message, it replaces the main msg and the main msg is appended as details
     */

    prettyMsg = firstMessage(
        () -> unauthorizedMessage(ctx),
        () -> authFailedMessage(ctx),
        () -> untrustedCertMessage(ctx),
        () -> unknownUserMessage(ctx),
        () -> hostnameMismatchMessage(ctx),
        () -> unsupportedVersionMessage(ctx),
        () -> unsupportedCommandMessage(ctx),
        () -> gssapiMessage(ctx)
    );


    // Add the server details of a timeout
    clusterDescription = appendClusterDetails(mainException, prettyMsg);

    // clusterDescription already carries prettyMsg, because appendClusterDetails returns it
    // unchanged when there is no timeout, so it serves as the final friendly text.
    return buildMessage(mainExceptionMsg, stacktrace, clusterDescription, mainException);
  }

  /**
   * Suppliers are called lazily in order and the loop stops at the first non-null result, so the
   * order above sets priority and later checks never run after a hit; no match gives null.
   */
  @SafeVarargs
  private static String firstMessage(Supplier<String>... suppliers) {
    for (Supplier<String> f : suppliers) {
      String result = f.get();
      if(result != null) return result;
    }
    return null;
  }

  /**
   * Matches the server's JSON error text with its exact `"errmsg" : "` spacing, so a different
   * spacing will not match.
   */
  private static String unauthorizedMessage(ErrorContext ctx) {
    return ctx.getMessage().contains("\"errmsg\" : \"unauthorized") ? "Unauthorized access" : null;
  }

  private static String authFailedMessage(ErrorContext ctx) {
    String mainExceptionMsg = ctx.getMessage();
    // Either wording counts as an auth failure. The user name comes from the settings, not from
    // the server reply.
    if(!mainExceptionMsg.contains("\"errmsg\" : \"auth fail") && !mainExceptionMsg.contains("\"errmsg\" : \"Authentication failed")) return null;
    String username = ctx.getSettings().getUserName();
    // X.509 failures get extra advice, because a wrong client certificate can cause the failure as
    // well as a wrong name.
    if(ctx.getSettings().getAuthMechanism().equals(AuthMechanism.X509)) {
      return String.format(
          "Authentication failed.  User: \"%s\"\n" +
          "\n" +
          "Likely causes:\n" +
          "\n" +
          "1. The user name is incorrect (see the one used above).\n" +
          "2. The client certificate is wrong.",
          username
      );
    } else {
      return String.format("Authentication failed.  User: \"%s\"", username);
    }
  }

  private static String untrustedCertMessage(ErrorContext ctx) {
    // No trusted certificate found
    return ctx.getMessage().contains("No trusted certificate found") ? "SSL Error: Server's identity could not be verified. Its certificate was not signed by a trusted Root CA." : null;
  }

  private static String unknownUserMessage(ErrorContext ctx) {
    // user does not exist
    return ctx.getMessage().contains("\"errmsg\" : \"Could not find user ") ? String.format("Unknown user: \"%s\"", ctx.getSettings().getUserName()) : null;
  }

  private static String hostnameMismatchMessage(ErrorContext ctx) {
    // Skipping this check lets the raw certificate text through when the user already allows
    // invalid hostnames.
    if (ctx.getSettings().isAllowInvalidHostnames()) return null; // invalid hostnames are allowed
    return isHostnameMismatch(ctx.getMessage()) ? "SSL Error: The name on the security certificate is invalid or does not match the given hostname. Likely causes are:\n" +
        "  1. You are using the wrong hostname (e.g. make sure you are not connecting via IP).\n" +
        "  2. An SSL certificate is not configured correctly.\n" +
        "  3. You are the target of a MITM (Man-In-The-Middle) attack.\n" +
        "In order to have this error ignored, please enable \"Allow invalid hostnames\" in the SSL tab." : null;
  }

  private static boolean isHostnameMismatch(String mainExceptionMsg) {
    // Either certificate phrase means the server's certificate names do not cover the host.
    return mainExceptionMsg.contains("CertificateException: No name matching") || mainExceptionMsg.contains("CertificateException: No subject alternative names present");
  }

  private static String unsupportedVersionMessage(ErrorContext ctx) {
    // When connecting to a MongoDB older than the driver supports
    String mainExceptionMsg = ctx.getMessage();
    // Both phrases must appear, so an unrelated message that mentions only a wire version is not
    // reported as a version problem.
    return mainExceptionMsg.contains("reports wire version") && mainExceptionMsg.contains("but this version of the driver requires at least") ? "Unsupported MongoDB version: You are trying to connect to a version of MongoDB that's no longer officially supported. Only versions 4.0 and up are supported." : null;
  }

  private static String unsupportedCommandMessage(ErrorContext ctx) {
    // Unlike the text matchers, this one searches the cause chain by type and reads the command
    // error message directly.
    MongoCommandException exception = ThrowableUtils.findCause(ctx.getException(), MongoCommandException.class);
    return exception != null && exception.getErrorMessage().contains("no such cmd: saslStart") ? "Unsupported MongoDB version: You are trying to connect to a version of MongoDB that's no longer officially supported. Only versions 4.0 and up are supported." : null;
  }

  private static String gssapiMessage(ErrorContext ctx) {
    GSSException gssapiException = ThrowableUtils.findCause(ctx.getException(), GSSException.class);
    if(gssapiException == null) return null;
    // A NO_CRED major code means no usable credentials and is shown as an auth failure; every
    // other code is shown as a general GSSAPI error.
    return gssapiException.getMajor() == GSSException.NO_CRED ? "Authentication failed: " + gssapiException.getMessage() : String.format("GSSAPI error: %s", gssapiException.getMessage());
  }

  /**
   * If the supplied exception is a "timeout" exception, it should have a clusterDescription, with a list of server descriptions.
   * If the cluster description exists, add each server's description to the error msg.
   */
  private static String appendClusterDetails(Throwable mainException, String errorMessage) {
    ClusterTimeoutException exception = ThrowableUtils.findCause(mainException, ClusterTimeoutException.class);
    if (exception == null) return errorMessage;
    final ClusterDescription clusterDescription = exception.getClusterDescription();
    if (clusterDescription == null) return errorMessage;
    // When no friendly message was found, a generic opening line is used so the server list still
    // has a heading.
    final StringBuilder sb = new StringBuilder(Strings.isNullOrEmpty(errorMessage) ? "Connection failed." : errorMessage);
    sb.append("\n\n");
    // Each server adds its own block ending in a blank line, so for two servers the text reads
    // heading, blank line, server one, blank line, server two.
    clusterDescription.getServerDescriptions().forEach(description -> {
      sb.append(describeServer(description));
    });
    return sb.toString();
  }

  private static String describeServer(ServerDescription description) {
    StringBuilder sb = new StringBuilder();
    sb.append(String.format("SERVER [%s] (Type: %s) ", description.getAddress(), description.getType()));
    Throwable exception = description.getException();
    // A server's exception chain is more specific than its state, so the state is shown only when
    // there is no exception.
    if (exception != null) {
      sb.append(ThrowableUtils.formatCauseChain(exception));
    } else {
      sb.append(description.getState());
    }
    sb.append("\n\n");
    return sb.toString();
  }


  /**
   * Example: with message "Unauthorized access", no cause, and exception text "X", the builder
   * holds "Unauthorized access\n", then "\nDetails:\nX", giving "Unauthorized
   * access\n\nDetails:\nX".
   */
  private static String buildMessage(String mainExceptionMsg, String stacktrace, String message, Throwable mainException) {
    StringBuilder builder = new StringBuilder();
    boolean hasPrettyMessage = false;
    // With no friendly text, the raw extracted message leads and the Details section is left out,
    // since it would only repeat it.
    if (Strings.isNullOrEmpty(message)) {
      builder.append(mainExceptionMsg);
    } else {
      hasPrettyMessage = true;
      builder.append(message.trim());
    }
    builder.append("\n");
    // A stack trace is added only when there is a cause; a lone exception's text is already shown.
    if (mainException.getCause() != null) {
      builder.append("\nStacktrace:");
      builder.append(stacktrace);
      builder.append("\n");
    }

    if (hasPrettyMessage) {
      builder.append("\nDetails:\n");
      // Details uses the top exception's own message, which can differ from the cause-chain
      // message used for matching.
      builder.append(mainException.getMessage());
    }
    // Trimming drops the trailing newlines left by the sections above.
    return builder.toString().trim();
  }

}
