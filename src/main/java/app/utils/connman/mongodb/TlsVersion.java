/*
 * Lists SSL/TLS protocol names in the form the JSSE uses, each with a readable description, and
 * maps a name back to its constant.
 */
package app.utils.connman.mongodb;

public enum TlsVersion {
    SSL( "SSL", "Supports some version of SSL; may support other versions." ),
    SSLv3( "SSLv3", "Supports SSL version 3." ),
    TLS( "TLS", "Default version. Supports some versions of TLS." ),
    TLSv1( "TLSv1", "Supports RFC 2246: TLS version 1.0." ),
    TLSv1_1( "TLSv1.1", "Supports RFC 4346: TLS version 1.1." ),
    TLSv1_2( "TLSv1.2", "Supports RFC 5246: TLS version 1.2." ),
    TLSv1_3( "TLSv1.3", "Supports RFC 8446: TLS version 1.3." );

    private final String protocol;
    private final String description;

    private TlsVersion( final String protocol, final String description ) {
        this.protocol = protocol;
        this.description = description;
    }

    /**
     * Linear, case-sensitive match on the protocol text, not the constant name: "TLSv1.2" gives
     * TLSv1_2, while "TLSv1_2", "tlsv1.2" or null give null.
     */
    public static TlsVersion fromProtocol( final String protocol ) {
        for( final TlsVersion version : values() ) {
            if( version.getProtocol().equals( protocol ) ) {
                return version;
            }
        }

        return null;
    }

    public String getProtocol() {
        return this.protocol;
    }

    public String getDescription() {
        return this.description;
    }
}
