package app.utils.connman;

/**
 * What a connection prompt asks for: the connection's name and the secret it needs (such as the
 * SSH password) that the settings do not hold.
 */
public record SecretRequest(String connectionName, String secretName) {
}
