package app.utils.connman;

/**
 * Where the TLS setup of a connection starts from: GLOBAL_DEFAULT builds on the JVM's default
 * trust and key stores, which the connection's CA and client certificate settings replace.
 */
public enum SslContextScope {
	/**
	 * The only scope a holder can be given.
	 */
	GLOBAL_DEFAULT
}
