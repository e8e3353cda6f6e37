/*
 * Adapts an OkHttp client to langchain4j's HttpClient interface, for blocking calls and for
 * server-sent-event streams, and adds a cancel switch. cancelAll() raises a volatile flag and
 * aborts the calls the client's dispatcher is running. While the flag is up, blocking calls throw
 * CancellationException and stream calls hand it to the listener. resume() lowers the flag for
 * later requests.
 */
package t3.eldanex.gui.chatGPT.client;

import dev.langchain4j.http.client.HttpClient;
import dev.langchain4j.http.client.HttpRequest;
import dev.langchain4j.http.client.SuccessfulHttpResponse;
import dev.langchain4j.http.client.sse.ServerSentEventListener;
import dev.langchain4j.http.client.sse.ServerSentEventParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CancellationException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class CancellableHttpClient implements HttpClient {

  private final OkHttpClient client;

  // Set by cancelAll(); new requests fail fast until resume() is called.
  private volatile boolean cancelled;

  public CancellableHttpClient(OkHttpClient client) {
    this.client = client;
  }

  @Override
  public SuccessfulHttpResponse execute(HttpRequest request) {
    if (cancelled) {
      throw new java.util.concurrent.CancellationException("AI Helper request cancelled");
    }
    try {
      Request okHttpRequest = toOkHttpRequest(request);
      // The response is closed by try-with-resources, so the body is read into a string first. A
      // non-2xx status throws with that body, for example "HTTP request failed with status code
      // 401. Response body: ..." for status 401.
      try (Response okHttpResponse = client.newCall(okHttpRequest).execute()) {
        String responseBody = okHttpResponse.body() != null ? okHttpResponse.body().string() : "";
        if (!okHttpResponse.isSuccessful()) {
          throw new RuntimeException("HTTP request failed with status code " + okHttpResponse.code() + ". Response body: " + responseBody);
        }
        return SuccessfulHttpResponse.builder()
                .statusCode(okHttpResponse.code())
                .headers(okHttpResponse.headers().toMultimap())
                .body(responseBody)
                .build();
      }
    } catch (IOException e) {
      // I/O failures, including a call aborted by cancelAll(), surface as unchecked exceptions.
      throw new RuntimeException("Network request failed", e);
    }
  }

  @Override
  public void execute(HttpRequest httpRequest, ServerSentEventParser parser, ServerSentEventListener listener) {
    if (cancelled) {
      // Short-circuit synchronously (calling onError before returning).
      listener.onError(new java.util.concurrent.CancellationException("AI Helper request cancelled"));
      return;
    }
    Request okHttpRequest = toOkHttpRequest(httpRequest);

    // A non-2xx status gives onError only, and a missing body gives onClose only. A read or parse
    // failure gives onError then onClose, and a clean parse ends with onClose.
    try (Response okHttpResponse = client.newCall(okHttpRequest).execute()) {
      if (!okHttpResponse.isSuccessful()) {
        String body = okHttpResponse.body() != null ? okHttpResponse.body().string() : "";
        listener.onError(new RuntimeException("Streaming failed: " + okHttpResponse.code() + " " + body));
        return;
      }
      ResponseBody okHttpResponseBody = okHttpResponse.body();
      if (okHttpResponseBody == null) {
        listener.onClose();
        return;
      }
      try (InputStream inputStream = okHttpResponseBody.byteStream()) {
        parser.parse(inputStream, listener);
      } catch (Exception e) {
        // Report failures while reading or parsing the stream.
        listener.onError(e);
      }
      listener.onClose();
    } catch (IOException e) {
      // The request could not be executed.
      listener.onError(e);
    }
  }

  /**
   * Copies every header value. With a body, the media type is the first "Content-Type" value, or
   * application/json when that header is absent.
   */
  private Request toOkHttpRequest(HttpRequest httpRequest) {
    Request.Builder okHttpRequestBuilder = new Request.Builder().url(httpRequest.url());
    httpRequest.headers().forEach((name, values) ->
            values.forEach(value -> okHttpRequestBuilder.addHeader(name, value)));
    RequestBody okHttpRequestBody = null;
    if (httpRequest.body() != null) {
      String contentType = httpRequest.headers().get("Content-Type") != null ?
              httpRequest.headers().get("Content-Type").get(0) : "application/json";
      okHttpRequestBody = RequestBody.create(httpRequest.body(), MediaType.parse(contentType));
    } else if ("POST".equalsIgnoreCase(httpRequest.method().name()) ||
            "PUT".equalsIgnoreCase(httpRequest.method().name())) {
      // OkHttp rejects POST and PUT without a body, so an empty one is supplied.
      okHttpRequestBody = RequestBody.create(new byte[0], null);
    }
    okHttpRequestBuilder.method(httpRequest.method().name(), okHttpRequestBody);
    return okHttpRequestBuilder.build();
  }

  public OkHttpClient getOkHttpClient() {
    return client;
  }

  /**
   * The flag is raised before aborting, so requests arriving after this point fail fast instead of
   * starting.
   */
  public void cancelAll() {
    this.cancelled = true;
    this.client.dispatcher().cancelAll();
  }

  /**
   * Only lowers the flag; calls aborted earlier stay aborted.
   */
  public void resume() {
    this.cancelled = false;
  }
}
