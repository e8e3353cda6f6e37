/*
 * Builds the MongoDB driver credential matching a connection's authentication mechanism. NONE, and
 * any mechanism without its own case, give null. Password mechanisms get the password only inside
 * a lambda passed to getUserPassword().apply, and build the credential there. Kerberos first
 * requires the JVM security property to name DefaultCallbackHandler, then registers the user and
 * password with it. OIDC builds a credential whose human callback resolves tokens through
 * TokenCache and OidcTokenProvider and caches only successful results; the allowed hosts can also
 * be limited.
 */
package app.utils.connman.mongodb.auth;

import com.google.common.base.Strings;
import com.mongodb.MongoCredential;
import com.mongodb.MongoCredential.OidcCallback;
import com.mongodb.MongoCredential.OidcCallbackResult;

import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.time.Duration;
import java.util.Base64;

import org.jetbrains.annotations.NotNull;
import org.pmw.tinylog.Logger;

import app.utils.DocLinks;
import app.utils.connman.ConnectionDefaults;
import app.utils.connman.ConnectionSettings;
import t3.utils.connman.kerberos.DefaultCallbackHandler;
import t3.common.oidc.AllowedHostsResolver;
import t3.common.oidc.MongoOidcAuthRequest;
import t3.common.oidc.OidcTokenProvider;
import t3.common.oidc.OidcTokens;
import t3.common.oidc.TokenCache;

public class MongoAuthenticator {

    /**
     * Returns null for NONE and for unmatched mechanisms, so callers must handle a missing
     * credential.
     */
    public static MongoCredential createCredential(ConnectionSettings connection) throws Exception {
        return switch (connection.getAuthMechanism()) {
            case NONE -> null;
            case SHA256 -> createScramSha256Credential(connection);
            case SHA1 -> createScramSha1Credential(connection);
            case KERBEROS -> {
                // This check runs before any credential is built, so a wrong handler setting fails
                // at once with the support message instead of later during the driver's login.
                if (! isDefaultCallbackHandler()) {
                    Logger.error("auth.login.defaultCallbackHandler is configured to {0} but it should not.", Strings.nullToEmpty(Security.getProperty("auth.login.defaultCallbackHandler")));

                    throw new Exception(getAuthFailureMessage());
                }

                yield createGssapiCredential(connection);
            }
            case LDAP -> createLdapCredential(connection);
            // X.509 takes only the username; no password is read.
            case X509 -> MongoCredential.createMongoX509Credential(connection.getUsername());
            case MONGODB_AWS -> createAwsCredential(connection);
            case OIDC -> createOidcCredential(connection);
            default -> null;
        };
    }

    @NotNull
    protected static String getAuthFailureMessage() {
        return "Authentication failed. Please notify " + DocLinks.SUPPORT_CONTACT + " and provide the code K8.";
    }

    private static MongoCredential createGssapiCredential(ConnectionSettings connection) {
        String serviceName = connection.getServiceName();
        if (Strings.isNullOrEmpty(serviceName)) {
            // A null or empty service name falls back to ConnectionDefaults.getScheme().
            serviceName = ConnectionDefaults.getScheme();
        }

        // The driver's Kerberos login asks the JVM's default callback handler for the password.
        MongoCredential credential = connection.getUserPassword().apply(password -> {
            DefaultCallbackHandler.register(connection.getUsername(), password);
            return MongoCredential.createGSSAPICredential(connection.getUsername());
        });

        // SERVICE_REALM and REALM both take connection.getRealm(). JAVA_SUBJECT_PROVIDER is looked
        // up by the same username used for registration above.
        return credential
                .withMechanismProperty("SERVICE_NAME", serviceName)
                .withMechanismProperty("SERVICE_REALM", connection.getRealm())
                .withMechanismProperty("REALM", connection.getRealm())
                .withMechanismProperty("KDC", connection.getKdc())
                .withMechanismProperty("CANONICALIZE_HOST_NAME", connection.getCanonicalizeHostName())
                .withMechanismProperty("JAVA_SUBJECT_PROVIDER", DefaultCallbackHandler.subjectProvider(connection.getUsername()));
    }

    protected static boolean isDefaultCallbackHandler() {
        // Compares the security property with the handler's canonical class name, so an unset
        // property gives false.
        return DefaultCallbackHandler.class.getCanonicalName().equals(Security.getProperty("auth.login.defaultCallbackHandler"));
    }

    private static MongoCredential createAwsCredential(ConnectionSettings connection) {
        MongoCredential credential = connection.getUserPassword().apply(
            password -> MongoCredential.createAwsCredential(
                connection.getUsername(),
                password
            )
        );
        // The session token is added only when it is non-empty. Otherwise the credential carries
        // just the username and password.
        if (!Strings.isNullOrEmpty(connection.getSessionToken())) {
            credential = credential.withMechanismProperty("AWS_SESSION_TOKEN", connection.getSessionToken());
        }
        return credential;
    }

    private static MongoCredential createLdapCredential(ConnectionSettings connection) {
        // LDAP uses the PLAIN mechanism against "$external", whatever auth source the connection
        // holds.
        return connection.getUserPassword().apply(
            password -> MongoCredential.createPlainCredential(
                connection.getUsername(),
                "$external",
                password
            )
        );
    }

    private static MongoCredential createScramSha1Credential(ConnectionSettings connection) {
        // SCRAM-SHA-1 authenticates against the connection's auth source database.
        return connection.getUserPassword().apply(
            password -> MongoCredential.createScramSha1Credential(
                connection.getUsername(),
                connection.getAuthSource(),
                password
            )
        );
    }

    private static MongoCredential createScramSha256Credential(ConnectionSettings connection) {
        // SCRAM-SHA-256 likewise uses the connection's auth source as its database.
        return connection.getUserPassword().apply(
            password -> MongoCredential.createScramSha256Credential(
                connection.getUsername(),
                connection.getAuthSource(),
                password
            )
        );
    }

    private static MongoCredential createOidcCredential(ConnectionSettings connection) {
        // No username is given. The driver calls the callback whenever it needs a token.
        final MongoCredential credential = MongoCredential.createOidcCredential(null)
            .withMechanismProperty(
                "OIDC_HUMAN_CALLBACK",
                (OidcCallback) context -> {
                    // The human callback cannot proceed without identity provider information, so
                    // a null IdpInfo becomes a RuntimeException.
                    if (context.getIdpInfo() == null) {
                        throw new RuntimeException("Not valid OidcCallbackContext. IdpInfo is null.");
                    }

                    // withCached takes isInteractive, withRefreshing takes isDeviceFlow, and
                    // withNonceRequired takes isEndSessionEnabled, in the mapping below.
                    final boolean cached = connection.getOidcContext().isInteractive();
                    final boolean refreshing = connection.getOidcContext().isDeviceFlow();
                    final boolean nonce = connection.getOidcContext().isEndSessionEnabled();

                    final MongoOidcAuthRequest request = new MongoOidcAuthRequest(context)
                        .withRefreshing(refreshing)
                        .withCached(cached)
                        .withNonceRequired(nonce)
                        .withProviderName(connection.getProviderName());

                    // resolveTokens gets whatever tokens the cache holds for this connection, so
                    // it can build on them.
                    final OidcTokens cachedTokens = TokenCache.getInstance().getTokens(connection);
                    final OidcTokenProvider tokenProvider = new OidcTokenProvider();
                    final OidcTokens tokens = tokenProvider.resolveTokens(request, cachedTokens);
                    // Only error-free tokens are cached. An error becomes a RuntimeException
                    // thrown back into the driver's authentication.
                    if (! tokens.hasError()) {
                        TokenCache.getInstance().putTokens(connection, tokens);
                        return buildOidcCallbackResult(tokens, connection.isUseIdToken());
                    }

                    throw new RuntimeException(tokens.getError());
                }
            );

        // When allowed hosts are enabled, the resolver returns the credential to use in place of
        // this one.
        if (connection.isAllowedHostsEnabled()) {
            return new AllowedHostsResolver().withAllowedHosts(credential, connection);
        }

        return credential;
    }

    private static OidcCallbackResult buildOidcCallbackResult(OidcTokens tokens, boolean exportIdToken) {
        final String idToken = tokens.getIdToken();
        final String accessToken = tokens.getAccessToken();
        final String refreshToken = tokens.getRefreshToken();
        // The expiry is a count of seconds and becomes the Duration given to the driver below.
        final int expiresIn = tokens.getExpiresIn();

        // JWT segments are base64url encoded.
        Logger.info("OIDC Access Token:" + new String(Base64.getUrlDecoder().decode(accessToken.split("\\.")[1]), StandardCharsets.UTF_8));
        Logger.info("OIDC ID Token:" + new String(Base64.getUrlDecoder().decode(idToken.split("\\.")[1]), StandardCharsets.UTF_8));
        Logger.info("OIDC Using:" + (exportIdToken ? "ID Token" : "Access Token"));
        // isUseIdToken chooses whether the driver gets the ID token or the access token. The
        // refresh token is passed along either way.
        return new OidcCallbackResult(
            exportIdToken ? idToken : accessToken,
            Duration.ofSeconds(expiresIn),
            refreshToken
        );
    }
}
