/*
 * Turns a connection's authentication mechanism into the one-line JavaScript login call the shell
 * runs, and turns the shell's reply to a failed login into a message for the user. Every user
 * name, password and service name goes through Escapers.JAVASCRIPT before it is placed inside a
 * double-quoted literal. MongoShell and ShellAuthenticator send buildAuthScript's result to the
 * shell, and MongoShell passes the trimmed reply to describeAuthFailure when that reply does not
 * signal success.
 */
package t3.utils.shell;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import app.utils.PermissionChecker;
import app.utils.connman.ConnectionSettings;
import t3.utils.text.Escapers;

class AuthScripts {

    /**
     * SHA1, SHA256 and every unlisted mechanism share the password script against the current
     * database; LDAP, KERBEROS, X509 and OIDC authenticate on $external, and the OIDC script
     * carries no credentials.
     */
    public static String buildAuthScript(ConnectionSettings ci) {
        switch (ci.getAuthMechanism()) {
            case SHA1:
            case SHA256:
                return buildPasswordAuth(ci);
            case LDAP:
                return buildPlainAuth(ci);
            case KERBEROS:
                return buildGssapiAuth(ci);
            case X509:
                return buildX509Auth(ci);
            case MONGODB_AWS:
                return buildAwsAuth(ci);
            case OIDC:
                return "db.getSiblingDB(\"$external\").auth({mechanism: \"MONGODB-OIDC\"});";
            default:
                return buildPasswordAuth(ci);
        }
    }

    /**
     * Yields db.auth("<user>", "<password>"); and runs on whatever database the shell is on when
     * it is sent.
     */
    private static String buildPasswordAuth(ConnectionSettings ci) {
        return String.format(
                "db.auth(\"%s\", \"%s\");",
                Escapers.JAVASCRIPT.escape(ci.getUsername()),
                Escapers.JAVASCRIPT.escape(ci.getUserPassword().getPlainText())
        );
    }

    private static String buildPlainAuth(ConnectionSettings ci) {
        return String.format(
                "db.getSiblingDB(\"$external\").auth({mechanism: \"PLAIN\", user: \"%s\", pwd: \"%s\"});",
                Escapers.JAVASCRIPT.escape(ci.getUsername()),
                Escapers.JAVASCRIPT.escape(ci.getUserPassword().getPlainText())
        );
    }

    /**
     * Fields go in the order mechanism, user, optional pwd, serviceName and are comma-joined; for
     * user u, an empty password and service svc the result is
     * db.getSiblingDB("$external").auth({mechanism: "GSSAPI", user: "u", serviceName: "svc"}),
     * with no trailing semicolon.
     */
    private static String buildGssapiAuth(ConnectionSettings ci) {
        List<String> kerberosFields = new ArrayList<>(4);

        kerberosFields.add("mechanism: \"GSSAPI\"");
        kerberosFields.add(String.format("user: \"%s\"", Escapers.JAVASCRIPT.escape(ci.getUsername())));
        // The password is read through withChars, and pwd is only added when the buffer is
        // non-null and non-empty.
        ci.getUserPassword().withChars((Consumer<char[]>) (buffer) -> {
            if (buffer != null && buffer.length > 0) {
                kerberosFields.add(String.format("pwd: \"%s\"", Escapers.JAVASCRIPT.escape(new String(buffer))));
            }
        });
        kerberosFields.add(String.format("serviceName: \"%s\"", Escapers.JAVASCRIPT.escape(ci.getServiceName())));

        return String.format("db.getSiblingDB(\"$external\").auth({%s})", String.join(", ", kerberosFields));
    }

    private static String buildX509Auth(ConnectionSettings ci) {
        // An empty user name drops the user field instead of sending an empty string.
        if (ci.getUsername().isEmpty()) {
            return "db.getSiblingDB(\"$external\").auth({mechanism: \"MONGODB-X509\"});";
        } else {
            return String.format(
                    "db.getSiblingDB(\"$external\").auth({mechanism: \"MONGODB-X509\", user: \"%s\"});",
                    Escapers.JAVASCRIPT.escape(ci.getUsername())
            );
        }
    }

    private static String buildAwsAuth(ConnectionSettings ci) {
        return String.format(
                "db.auth({mechanism: \"MONGODB-AWS\", user: \"%s\", pwd: \"%s\"});",
                Escapers.JAVASCRIPT.escape(ci.getUsername()),
                Escapers.JAVASCRIPT.escape(ci.getUserPassword().getPlainText())
        );
    }

    public static String describeAuthFailure(ConnectionSettings ci, String authText) {
        StringBuilder sb = new StringBuilder("Authentication Failed.\n\n");
        // KERBEROS falls through into LDAP, so Kerberos sets both flags while LDAP sets only the
        // enterprise one; any other mechanism leaves both false.
        boolean isEnterpriseMongoShellSupported = false;
        boolean isKrbSession = false;

        switch (ci.getAuthMechanism()) {
            case KERBEROS:
                isKrbSession = true;
            case LDAP:
                isEnterpriseMongoShellSupported = true;
                break;
        }

        // Branches are tried in order, so a Kerberos reply naming an unsupported mechanism gets
        // the Enterprise-shell advice, not the ticket hint.
        if (isEnterpriseMongoShellSupported
                && (
                authText.contains("Missing expected field \"mechanism\"")
                        || authText.contains("Unsupported mechanism")
                        || authText.contains("mechanism GSSAPI is not supported")
                        || authText.contains("mechanism support not")
        )) {

            sb.append("KERBEROS and LDAP authentication methods are not supported by the currently configured MongoDB Shell.");
            sb.append(
                    "\n\n"
                            + "Please configure " + PermissionChecker.getProductName() + " to use the Enterprise shell:"
                            + "\n\nYou can download it at:"
                            + "\nhttps://www.mongodb.com/download-center/enterprise");
        } else if (!ci.hasPassword() && authText.contains("Missing expected field \"pwd\"")) {
            // Reached only when no password is configured and the reply says the pwd field is
            // missing.
            sb.append("Password is explicitly required for an IntelliShell connection with the given authentication method  and configuration.");
        } else if (isKrbSession) {
            // Echoes the reply, then sets the configured user against the operating-system login
            // from user.name; both appear even when they match.
            sb.append(String.format(
                    "%s%n" +
                            "%n" +
                            "You are attempting to authenticate as '%s' but are logged in as '%s'.%n" +
                            "This mode is not supported in some configurations.%n" +
                            "%n" +
                            "You may need to explicitly obtain the Kerberos ticket for '%s'.%n" +
                            "Kerberos tickets can be obtained by using the 'kinit' or the 'klist' program from your shell or command line.",
                    authText,
                    ci.getUsername(),
                    System.getProperty("user.name"),
                    ci.getUsername()
            ));
        } else {
            sb.append(authText);
        }

        return sb.toString();
    }
}
