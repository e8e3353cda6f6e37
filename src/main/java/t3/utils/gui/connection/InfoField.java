/*
 * Fixed set of info entries, each paired with a lowercase string key that getKey returns.
 */
package t3.utils.gui.connection;

enum InfoField {

    CONNECTION("connection"),
    URI("uri"),
    WINDOW("window"),
    CONNECTION_PROXY("connection_proxy"),
    APP_PROXY("app_proxy");

    private final String key;

    InfoField(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
