/*
 * Writes complete HTML responses through Jetty's server Response API: a permanent redirect, a
 * server error or a success page. Each helper encodes the body as UTF-8, sets the status and
 * headers, then writes the whole body in one call marked as last, with the given callback told
 * when that write finishes or fails.
 */
package t3.common.oidc;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.apache.http.entity.ContentType;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

public class HttpResponses {

    public static void sendRedirect(Response response, Callback callback, String uri) {
        // The body gives a clickable link for clients that don't follow the Location header.
        String encodedUrl = "<html><body>Redirecting to <a href=\"" + uri + "\">" + uri + "</a></body></html>";
        ByteBuffer encoded = StandardCharsets.UTF_8.encode(encodedUrl);
        // 308 keeps the request method on redirect, unlike 302.
        response.setStatus(HttpStatus.PERMANENT_REDIRECT_308);
        HttpFields.Mutable headers = response.getHeaders();
        headers.put("Location", uri);
        headers.put(HttpHeader.CONTENT_TYPE, ContentType.TEXT_HTML.getMimeType());
        // The length is the encoded byte count, not the string length: a body containing "é" is
        // one byte longer than its character count.
        headers.put(HttpHeader.CONTENT_LENGTH, String.valueOf(encoded.remaining()));
        headers.put(HttpHeader.CONTENT_ENCODING, StandardCharsets.UTF_8.name());
        headers.put(HttpHeader.CACHE_CONTROL, "no-cache");
        // Status and headers are set before this write because writing commits them.
        response.write(true, encoded, callback);
    }

    public static void sendServerError(Response response, Callback callback, String message) {
        // Encoding first lets the length header come from the buffer.
        ByteBuffer encoded = StandardCharsets.UTF_8.encode(message);
        HttpFields.Mutable headers = response.getHeaders();
        response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR_500);
        headers.put(HttpHeader.CONTENT_TYPE, ContentType.TEXT_HTML.getMimeType());
        headers.put(HttpHeader.CONTENT_LENGTH, String.valueOf(encoded.remaining()));
        headers.put(HttpHeader.CONTENT_ENCODING, StandardCharsets.UTF_8.name());
        headers.put(HttpHeader.CACHE_CONTROL, "no-cache");
        response.write(true, encoded, callback);
    }

    public static void sendOk(Response response, Callback callback, String message) {
        ByteBuffer encoded = StandardCharsets.UTF_8.encode(message);
        HttpFields.Mutable headers = response.getHeaders();
        response.setStatus(HttpStatus.OK_200);
        headers.put(HttpHeader.CONTENT_TYPE, ContentType.TEXT_HTML.getMimeType());
        headers.put(HttpHeader.CONTENT_ENCODING, StandardCharsets.UTF_8.name());
        headers.put(HttpHeader.CONTENT_LENGTH, String.valueOf(encoded.remaining()));
        headers.put(HttpHeader.CACHE_CONTROL, "no-cache");
        response.write(true, encoded, callback);
    }

}
