package t3.utils.proxy;

/**
 * The network proxy a connection goes through: none, or a SOCKS5 proxy.
 */
public enum ProxyType {
	/**
	 * NONE means a direct connection. SOCKS becomes a "socks5" endpoint in ProxySettings.of.
	 */
	NONE,
	SOCKS
}
