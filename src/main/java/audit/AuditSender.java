/*
 * Posts one audit event per sendEvent call to the audit events endpoint. sendEvent checks the
 * AccessManager session, then postEvent reads the caller's identity from the access token's
 * claims, merges it with the ids in a Context, the local host address, a fresh UUID and the
 * current time, and sends the JSON with the token as bearer. Failures never reach the caller; they
 * come back as false.
 */
package audit;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.time.Instant;
import java.util.UUID;

import org.pmw.tinylog.Logger;

import t3.common.http.rest.RestClient;
import app.session.AccessManager;
import app.session.JwtClaims;
import app.session.accessmanager.EndpointConfig;

public class AuditSender {

    private static final AuditSender INSTANCE = new AuditSender();

    private AuditSender() {

    }

    public static AuditSender getInstance() {
        return INSTANCE;
    }

    public boolean sendEvent(Context context) {
        try {
            boolean isAuthenticated = AccessManager.getInstance().isAuthenticated2();
            // Throwing here sends an unauthenticated or expired session into the catch below,
            // which logs it and returns false.
            if (!isAuthenticated || AccessManager.getInstance().getToken().isExpired())
                throw new RuntimeException("Not authenticated");

            return postEvent(context, AccessManager.getInstance().getToken().getAccessToken(), EndpointConfig.getInstance().auditEventsUri());
        } catch (Exception e) {
            // Any exception, from the token check, the host lookup or the HTTP call, ends as
            // false.
            Logger.error(e);
            return false;
        }
    }

    private boolean postEvent(Context context, String token, URI endpoint) throws IOException {
        // The account name is the token's subject and the account id is its email claim.
        JwtClaims jwtClaims = new JwtClaims(token);
        String name = jwtClaims.getSubject();
        String accountId = jwtClaims.getEmail();
        String region = jwtClaims.getRegion();

        String hostAddress = InetAddress.getLocalHost().getHostAddress();

        AuditEvent auditEvent = AuditEvent.builder()
                .withId(UUID.randomUUID().toString())
                .withTimestamp(Instant.now().toEpochMilli())
                .withAccountName(name)
                .withAccountId(accountId)
                .withProjectId(context.getProjectId())
                .withConnectionId(context.getConnectionId())
                .withServerId(context.getServerId())
                .withClusterId(context.getClusterId())
                .withSource("STUDIO_3T_DESKTOP")
                .withHostAddress(hostAddress)
                .withWorkspaceId(context.getWorkspaceId())
                .withRegion(region)
                .withSessionId(context.getSessionId()).build();

        var postResponse = RestClient.getInstance()
                .post(endpoint, auditEvent.toJson())
                .withBearerToken(token)
                .execute();

        // Any status below 300 counts as sent: 201 gives true, 404 or 500 give false.
        return postResponse.getStatusCode() < 300;
    }
}
