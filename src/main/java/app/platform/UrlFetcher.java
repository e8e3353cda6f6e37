/*
 * Fetches a URL's content as a string; Services installs DefaultUrlFetcher by default.
 */
package app.platform;

import java.io.IOException;
import java.net.URL;

public interface UrlFetcher {
   String fetch(URL url) throws IOException;
}
