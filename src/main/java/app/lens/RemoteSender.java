/*
 * Posts tasks to a 3T Lens server as JSON with a bearer token and turns every outcome into a
 * SendSuccess or SendFailure instead of an exception. send builds a RequestContext, and
 * sendRequest checks the access token and the endpoint before any network call. postTask
 * serializes the task through taskToJson, and handleResponse treats 2xx as success and maps other
 * statuses to user messages. I/O errors are split into failures before the server was reached and
 * interruptions after sending, which warn that the task may exist. sendAll sends tasks one by one
 * and stops at the first failure.
 */
package app.lens;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import javax.net.ssl.SSLHandshakeException;

import t3.common.auth.http.HttpRequestBuilder;
import t3.common.auth.http.JsonResponse;
import t3.common.oidc.OidcTokens;
import app.session.SessionManager;
import org.apache.commons.lang3.StringUtils;
import org.pmw.tinylog.Logger;

public class RemoteSender {

    static final String signInMessage = "You're not signed in to Access Manager. Sign in and try again.";
    static final String sessionExpiredMessage = "Your Access Manager session has expired. Sign in again and retry.";
    static final String genericFailureMessage = "Something went wrong while contacting 3T Lens. See the Studio 3T log for details.";
    static final String taskMaybeCreatedMessage = "The task may have been created. Check 3T Lens before sending it again.";
    /**
     * A read timeout means the request was sent, so the user is warned the task may already exist.
     */
    static final String timeoutMessage = "3T Lens didn't answer in time. " + taskMaybeCreatedMessage;
    /**
     * Starts with a space because it is appended to the session-expired message, and only when the
     * address uses plain http.
     */
    static final String httpSchemeHint = " The server address starts with http://. If the server redirects to https://, the sign-in is dropped, so use the https:// address instead.";

    /**
     * Both timeouts are in milliseconds: 10 seconds to connect and 30 seconds to read the answer.
     */
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 30_000;
    private static final int HTTP_UNAUTHORIZED = 401;
    private static final int HTTP_BAD_GATEWAY = 502;
    private static final int HTTP_GATEWAY_TIMEOUT = 504;
    /**
     * Exclusive upper bound of the success range, so statuses 200 to 299 count as success.
     */
    private static final int HTTP_MULTIPLE_CHOICES = 300;
    private static final Pattern whitespacePattern = Pattern.compile("\\s+");

    /**
     * Failures where the server was never reached; together with connect timeouts they produce the
     * "Couldn't reach" message without the may-have-been-created note.
     */
    private static final List<Class<? extends IOException>> networkExceptionTypes = List.of(ConnectException.class,
            UnknownHostException.class,
            NoRouteToHostException.class,
            SSLHandshakeException.class);

    /**
     * Shared default instance returned by getInstance, built with the session's access token.
     */
    private static RemoteSender instance = new RemoteSender();

    /**
     * A fresh request builder is taken for each post, and the token supplier is asked again on
     * every send.
     */
    private final Supplier<HttpRequestBuilder> requestFactory;
    private final Supplier<Optional<String>> accessTokenSupplier;

    public RemoteSender() {
        this(HttpRequestBuilder::create, RemoteSender::loadAccessToken);
    }

    /**
     * Lets a different request factory and token source be supplied; a null for either fails at
     * once.
     */
    RemoteSender(Supplier<HttpRequestBuilder> requestFactory, Supplier<Optional<String>> accessTokenSupplier) {
        this.requestFactory = Objects.requireNonNull(requestFactory, "requestFactory");
        this.accessTokenSupplier = Objects.requireNonNull(accessTokenSupplier, "accessToken");
    }

    public static RemoteSender getInstance() {
        return instance;
    }

    /**
     * Empty when there is no session token or when its access token is null or blank.
     */
    private static Optional<String> loadAccessToken() {
        return Optional.ofNullable(SessionManager.getInstance().getToken())
                .map(OidcTokens::getAccessToken)
                .filter(StringUtils::isNotBlank);
    }

    /**
     * A null task gives the generic failure without any network call. Checked I/O errors go to
     * ioFailure, and runtime errors, such as an unsupported task type from taskConfigJson, go to
     * the generic message.
     */
    public SendResult send(String serverAddress, Task task) {
        RequestContext context = new RequestContext(serverAddress);
        if (task == null) {
            return unexpectedFailure(null, new IllegalArgumentException("request"));
        }
        try {
            return sendRequest(context, task);
        } catch (IOException e) {
            return ioFailure(context, e);
        } catch (RuntimeException e) {
            return unexpectedFailure(task, e);
        }
    }

    /**
     * The token is checked before the endpoint, so a user who isn't signed in sees the sign-in
     * message even when the address is bad; neither failure sends anything.
     */
    private SendResult sendRequest(RequestContext context, Task task) throws IOException {
        Optional<String> accessToken = currentAccessToken();
        if (accessToken.isEmpty()) {
            return notSentFailure(task, signInMessage);
        }
        Optional<URI> endpoint = context.endpoint();
        if (endpoint.isEmpty()) {
            return notSentFailure(task, context.endpointError());
        }
        JsonResponse response = postTask(endpoint.get(), accessToken.get(), task);
        return handleResponse(response, endpoint.get(), context, task);
    }

    /**
     * Treats a supplier that returns a null Optional, or a blank token, as not signed in.
     */
    private Optional<String> currentAccessToken() {
        Optional<String> accessToken = accessTokenSupplier.get();
        if (accessToken == null) {
            return Optional.empty();
        }
        return accessToken.filter(StringUtils::isNotBlank);
    }

    /**
     * A null list is treated as empty. Sending stops after the first failure, so with three tasks
     * where the second fails the result is [success, failure] and the third is never sent; the
     * returned list is unmodifiable.
     */
    public List<SendResult> sendAll(String serverAddress, List<Task> tasks) {
        List<Task> safeTasks = tasks == null ? List.of() : tasks;
        List<SendResult> results = new ArrayList<>();
        for (Task task : safeTasks) {
            SendResult result = send(serverAddress, task);
            results.add(result);
            if (result instanceof SendFailure) {
                break;
            }
        }
        return List.copyOf(results);
    }

    /**
     * The body has three top-level members: name, description and config.
     */
    static JsonObject taskToJson(Task task) {
        JsonObject json = new JsonObject();
        json.addProperty("name", task.getName());
        json.addProperty("description", task.description());
        json.add("config", taskConfigJson(task));
        return json;
    }

    /**
     * Import configs are built here and the other task types are delegated. Any other type throws
     * IllegalArgumentException, which send reports as the generic failure.
     */
    private static JsonObject taskConfigJson(Task task) {
        if (task instanceof ImportTask importTask) {
            return fileImportConfigJson(importTask);
        }
        if (task instanceof ExportTask exportTask) {
            return ExportTaskJson.toJson(exportTask);
        }
        if (task instanceof ComparisonTask comparisonTask) {
            return ComparisonTaskJson.toJson(comparisonTask);
        }
        if (task instanceof CopyTask copyTask) {
            return CopyTaskJson.toJson(copyTask);
        }
        if (task instanceof ViewDefinition viewTask) {
            return ViewTaskJson.toJson(viewTask);
        }
        if (task instanceof AggregationTask aggregationTask) {
            return ImportTaskJson.toJson(aggregationTask);
        }
        throw new IllegalArgumentException("Unsupported 3T Lens task type: " + task.getType());
    }

    /**
     * projectId is left out when null, and format is sent as the enum constant name.
     */
    private static JsonObject fileImportConfigJson(ImportTask task) {
        JsonObject config = new JsonObject();
        config.addProperty("type", task.getType());
        if (task.projectId() != null) {
            config.addProperty("projectId", task.projectId());
        }
        config.addProperty("connectionId", task.connectionId());
        config.addProperty("database", task.database());
        config.addProperty("collection", task.collection());
        config.addProperty("format", task.format().name());
        config.addProperty("source", task.source());
        config.addProperty("dropCollection", task.dropCollection());
        return config;
    }

    private JsonResponse postTask(URI endpoint, String accessToken, Task task) throws IOException {
        Logger.debug("Sending {} task to {}", task.getType(), endpoint);
        return createClient()
                .post(endpoint, taskToJson(task))
                .bearerToken(accessToken)
                .connectTimeout(CONNECT_TIMEOUT_MS)
                .readTimeout(READ_TIMEOUT_MS)
                .send();
    }

    /**
     * A 2xx answer is a success even without an id, in which case the task id is empty.
     */
    private SendResult handleResponse(JsonResponse response, URI endpoint, RequestContext context, Task task) {
        if (isSuccessful(response)) {
            String taskId = createdTaskId(response);
            Logger.info("{} task created on 3T Lens at {} (task id '{}')", task.getType(), endpoint, taskId);
            return new SendSuccess(taskId);
        }
        return errorResult(response, endpoint, context);
    }

    /**
     * A missing or unusable server error becomes an empty string, so httpErrorMessage falls back
     * to the status code.
     */
    private static SendResult errorResult(JsonResponse response, URI endpoint, RequestContext context) {
        int status = response.statusCode();
        String serverError = responseError(response).orElse("");
        Logger.warn("3T Lens at {} answered HTTP {}", endpoint, status);
        return new SendFailure(httpErrorMessage(status, serverError, context));
    }

    /**
     * A 401 becomes the session-expired message. Any other status uses the server's error or "3T
     * Lens returned HTTP n", and 502 or 504 add the may-have-been-created note, e.g. a 504 with no
     * body gives "3T Lens returned HTTP 504. The task may have been created. Check 3T Lens before
     * sending it again."
     */
    private static String httpErrorMessage(int status, String serverError, RequestContext context) {
        if (status == HTTP_UNAUTHORIZED) {
            return sessionExpiredDetail(serverError, context);
        }
        String detail = serverError.isEmpty() ? "3T Lens returned HTTP " + status : serverError;
        return isRetryableStatus(status) ? withTerminalPeriod(detail) + " " + taskMaybeCreatedMessage : detail;
    }

    private static boolean isRetryableStatus(int status) {
        return status == HTTP_BAD_GATEWAY || status == HTTP_GATEWAY_TIMEOUT;
    }

    /**
     * Adds a period only when the text doesn't already end with ".", "!" or "?", so appended
     * sentences don't end up with doubled punctuation.
     */
    private static String withTerminalPeriod(String text) {
        return StringUtils.endsWithAny(text, ".", "!", "?") ? text : text + ".";
    }

    /**
     * With server error "token revoked" over http this gives the session-expired message, then "
     * 3T Lens replied: token revoked.", then httpSchemeHint.
     */
    private static String sessionExpiredDetail(String serverError, RequestContext context) {
        String detail = sessionExpiredMessage;
        if (!serverError.isEmpty()) {
            detail += " 3T Lens replied: " + withTerminalPeriod(serverError);
        }
        return detail + (context.isPlainHttp() ? httpSchemeHint : "");
    }

    /**
     * Empty when the body isn't a JSON object, has no "id" member, or the id isn't a string; a
     * numeric id of 42 is ignored.
     */
    private static String createdTaskId(JsonResponse response) {
        return parseResponseBody(response)
                .map(body -> body.get("id"))
                .filter(RemoteSender::isStringPrimitive)
                .map(JsonElement::getAsString)
                .orElse("");
    }

    /**
     * Only a string "error" member is used; it is condensed by summarize, and a result that is
     * empty after that counts as absent.
     */
    private static Optional<String> responseError(JsonResponse response) {
        return parseResponseBody(response)
                .map(body -> body.get("error"))
                .filter(RemoteSender::isStringPrimitive)
                .map(JsonElement::getAsString)
                .map(RemoteSender::summarize)
                .filter(StringUtils::isNotEmpty);
    }

    /**
     * Either exception is treated as a body that isn't a JSON object, so callers just see an empty
     * Optional.
     */
    private static Optional<JsonObject> parseResponseBody(JsonResponse response) {
        try {
            return Optional.of(response.jsonObject());
        } catch (JsonParseException | IllegalStateException e) {
            Logger.warn("The response of 3T Lens isn't a JSON object");
            return Optional.empty();
        }
    }

    /**
     * Numbers, booleans, objects, arrays and JSON null are all rejected; only JSON strings pass.
     */
    private static boolean isStringPrimitive(JsonElement element) {
        return element.isJsonPrimitive() && element.getAsJsonPrimitive().isString();
    }

    /**
     * Collapses each whitespace run to one space, trims the ends, then cuts to at most 300
     * characters with an ellipsis, e.g. "bad\n\n  input" becomes "bad input".
     */
    private static String summarize(String text) {
        return StringUtils.abbreviate(whitespacePattern.matcher(text).replaceAll(" ").strip(), 300);
    }

    /**
     * Three outcomes: a read timeout gives timeoutMessage, a network failure names the address,
     * and any other IOException says the connection broke after sending. The description falls
     * back to the exception's simple class name when its message is blank.
     */
    private static SendResult ioFailure(RequestContext context, IOException e) {
        Logger.warn(e, "Could not reach 3T Lens at {}", context.serverAddress());
        if (isReadTimeout(e)) {
            return new SendFailure(timeoutMessage);
        }
        String description = summarize(StringUtils.defaultIfBlank(e.getMessage(), e.getClass().getSimpleName()));
        if (!isNetworkFailure(e)) {
            return new SendFailure(
                    "The connection to 3T Lens was interrupted before it answered (" + description + "). "
                            + taskMaybeCreatedMessage);
        }
        return new SendFailure("Couldn't reach 3T Lens at " + context.serverAddress() + ": " + description);
    }

    private static boolean isNetworkFailure(IOException e) {
        return isConnectTimeout(e) || networkExceptionTypes.stream().anyMatch(type -> type.isInstance(e));
    }

    /**
     * A socket timeout whose message mentions "connect" counts as a failure to connect.
     */
    private static boolean isConnectTimeout(IOException e) {
        return e instanceof SocketTimeoutException && !isReadTimeout(e);
    }

    // A socket timeout whose message doesn't mention "connect" happened while waiting for the answer.
    private static boolean isReadTimeout(IOException e) {
        // StringUtils.containsIgnoreCase returns false for a null message, so a
        // SocketTimeoutException without a message counts as a read timeout.
        return e instanceof SocketTimeoutException && !StringUtils.containsIgnoreCase(e.getMessage(), "connect");
    }

    /**
     * The stack trace is logged at error level, while the user only sees the generic message.
     */
    private static SendResult unexpectedFailure(Task task, RuntimeException e) {
        Logger.error(e, "Unexpected error while sending {} task to 3T Lens", taskTypeName(task));
        return new SendFailure(genericFailureMessage);
    }

    private static String taskTypeName(Task task) {
        return task == null ? "unknown" : task.getType();
    }

    /**
     * Used for failures found before any request is made, so the message is logged as a warning
     * and returned unchanged.
     */
    private static SendResult notSentFailure(Task task, String message) {
        Logger.warn("{} task not sent to 3T Lens: {}", taskTypeName(task), message);
        return new SendFailure(message);
    }

    private HttpRequestBuilder createClient() {
        return requestFactory.get();
    }

    private boolean isSuccessful(JsonResponse response) {
        int status = response.statusCode();
        return status >= 200 && status < HTTP_MULTIPLE_CHOICES;
    }
}
