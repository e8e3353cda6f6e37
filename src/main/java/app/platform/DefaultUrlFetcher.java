/*
 * Fetches the body of a URL as a string with 15-second connect and read timeouts. For HTTP,
 * redirects are followed and a status outside 200–299 throws an IOException naming only the host.
 * The connection is disconnected afterwards whether the read succeeds or fails. charsetOf picks
 * the charset named in Content-Type and falls back to UTF-8 when it is missing or unknown.
 */
package app.platform;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Reads the body at a URL, following redirects, with connect and read timeouts; the body is decoded
 * with the charset the server names, UTF-8 otherwise.
 */
public class DefaultUrlFetcher implements UrlFetcher {
   private static final int TIMEOUT_MILLIS = 15_000;

   @Override
   public String fetch(URL url) throws IOException {
      URLConnection connection = url.openConnection();
      connection.setConnectTimeout(TIMEOUT_MILLIS);
      connection.setReadTimeout(TIMEOUT_MILLIS);
      try {
         if (connection instanceof HttpURLConnection http) {
            // getResponseCode sends the request, so redirects are set before it.
            http.setInstanceFollowRedirects(true);
            int status = http.getResponseCode();
            // Only a success answer has a body worth returning.
            if (status < 200 || status > 299) {
               throw new IOException("HTTP " + status + " from " + url.getHost());
            }
         }
         // The whole body is read into memory before decoding.
         try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), charsetOf(connection.getContentType()));
         }
      } finally {
         if (connection instanceof HttpURLConnection http) {
            http.disconnect();
         }
      }
   }

   static Charset charsetOf(String contentType) {
      if (contentType != null) {
         // For "text/html; charset=\"ISO-8859-1\"" the second part matches, its quotes are
         // removed, and ISO-8859-1 is used.
         for (String part : contentType.split(";")) {
            String param = part.strip();
            if (param.toLowerCase(Locale.ROOT).startsWith("charset=")) {
               try {
                  return Charset.forName(param.substring("charset=".length()).replace("\"", "").strip());
               } catch (IllegalArgumentException e) {
                  return StandardCharsets.UTF_8;
               }
            }
         }
      }
      return StandardCharsets.UTF_8;
   }
}
