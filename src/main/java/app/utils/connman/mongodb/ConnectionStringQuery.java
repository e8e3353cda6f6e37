/*
 * Keeps the text after the first '?' of a string, or an empty string when there is none, and hands
 * it to QueryIterable.
 */
package app.utils.connman.mongodb;

public class ConnectionStringQuery {
    final String query;

    public ConnectionStringQuery(String v) {
      int delimiterPos = v.indexOf("?");
      if ( delimiterPos >= 0 ) {
        query = v.substring( delimiterPos + 1);
      } else {
        query = "";
      }
    }

    public Iterable queryParameters() {
        return new QueryIterable(this);
    }
  }
