/*
 * Acts as an SSLSocket that cannot exist until connect: configuration calls made beforehand are
 * queued as lambdas, split between the plain TCP socket and the later SSL layer. connect opens a
 * plain socket from the plain factory, replays the socket queue on it and connects it. It then
 * layers an SSLSocket on top through the SSL factory, applies the stored SSLParameters, replays
 * the SSL queue and sets SNI server names. Finally it installs the result as the delegate and sets
 * wrapped, after which each overridden setter forwards instead of queuing. The peer hostname comes
 * from setHostname or, failing that, from the connect address.
 */
package app.utils.connman.mongodb;

import com.google.common.net.InetAddresses;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.net.SocketFactory;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.pmw.tinylog.Logger;

public class DeferredSslSocket extends DelegatingSslSocket implements PeerHostnameSetter {
    /**
     * False until connect has installed the SSL delegate; every overridden setter checks it to
     * choose between forwarding and queuing.
     */
    private boolean wrapped = false;
    private final SocketFactory plainSocketFactory;
    private final SSLSocketFactory sslSocketFactory;
    /**
     * Optional; when null the SSL socket keeps the factory's defaults and SNI comes only from the
     * peer hostname.
     */
    private final SSLParameters sslParameters;
    /**
     * Normalized form (trimmed, brackets and trailing dots removed, lower case) or null; when
     * null, connect derives the hostname from the target address.
     */
    private String peerHostname;
    // Calls made before connect, replayed on the SSL socket once it exists
    private final List<IoConsumer<SSLSocket>> sslActions = new ArrayList<IoConsumer<SSLSocket>>();
    // Calls made before connect, replayed on the plain socket before it connects
    private final List<IoConsumer<Socket>> socketActions = new ArrayList<IoConsumer<Socket>>();

    /**
     * Only stores the factories and parameters; no socket is created until connect, so the base
     * class starts with a null delegate.
     */
    public DeferredSslSocket( SocketFactory plainSocketFactory, SSLSocketFactory sslSocketFactory, SSLParameters sslParameters ) {
        super();
        this.plainSocketFactory = plainSocketFactory;
        this.sslSocketFactory = sslSocketFactory;
        this.sslParameters = sslParameters;
    }

    /**
     * Returns true in every state, including before connect when there is no delegate; the
     * inherited version would throw IllegalStateException then.
     */
    @Override
    public boolean isConnected() {
        return true;
    }

    /**
     * Passes a timeout of 0, which Socket.connect treats as no timeout.
     */
    @Override
    public void connect( SocketAddress socketAddress ) throws IOException {
        this.connect( socketAddress, 0 );
    }

    /**
     * Takes effect only if called before connect, because connect reads peerHostname when wrapping
     * and when choosing SNI; a null name, or one that is empty after normalizing, throws
     * IOException.
     */
    @Override
    public void setHostname( String hostname ) throws IOException {
        this.peerHostname = normalizeHostname( hostname );
    }

    /**
     * The steps run in a fixed order: the endpoint check comes before any socket is opened and the
     * TCP connect before wrapping. Stored parameters are applied before the queued SSL calls so
     * those calls win, and server names come last so they override both. setDelegate runs before
     * wrapped is set, so forwarding never meets a null delegate.
     */
    @Override
    public void connect( SocketAddress socketAddress, int timeout ) throws IOException {
        InetSocketAddress targetAddress = toInetSocketAddress( socketAddress );
        Socket socket = openSocket( socketAddress, timeout );
        SSLSocket sslSocket = null;
        try {
            sslSocket = wrapSocket( socket, targetAddress );
            applyParameters( sslSocket );
            applySslActions( sslSocket );
            configureServerNames( sslSocket );

            super.setDelegate( sslSocket );
            this.wrapped = true;

            Logger.debug("socket " + socket + " (" + System.identityHashCode(socket) + ") is wrapped into SSLSocket@" + sslSocket);
        } catch( final IOException | RuntimeException e ) {
            // Handles failures after the TCP connect; sslSocket is still null if wrapSocket threw,
            // and closeQuietly skips it. Close errors are attached to e as suppressed exceptions
            // before e is rethrown.
            closeQuietly(sslSocket, e);
            closeQuietly(socket, e);
            throw e;
        }
    }

    /**
     * Accepts only InetSocketAddress, since wrapping needs a host string and a port; because the
     * check runs before any socket is opened, a wrong address type leaves nothing open.
     */
    private static InetSocketAddress toInetSocketAddress( SocketAddress socketAddress ) throws IOException {
        if( socketAddress instanceof InetSocketAddress ) {
            return (InetSocketAddress) socketAddress;
        }

        throw new IOException("Unsupported TLS connection endpoint: " + socketAddress );
    }

    /**
     * Replays the queued socket calls in the order they were made, so a queued bind happens before
     * the connect as Socket requires; if a replayed call or the connect fails, the new socket is
     * closed and the error rethrown.
     */
    private Socket openSocket( SocketAddress socketAddress, int timeout ) throws IOException {
        Socket socket = this.plainSocketFactory.createSocket();
        try {
            for( IoConsumer<Socket> socketAction : this.socketActions ) {
                socketAction.apply( socket );
            }
            Logger.debug("connecting " + socket + " (" + System.identityHashCode(socket) + ") to " + socketAddress );
            socket.connect( socketAddress, timeout );
            return socket;
        } catch( final IOException | RuntimeException e ) {
            closeQuietly(socket, e);
            throw e;
        }
    }

    /**
     * The explicit peer hostname wins; otherwise getHostString supplies the literal host or IP
     * text without a reverse lookup, normalized the same way. The final true lets closing the SSL
     * socket also close the plain one.
     */
    private SSLSocket wrapSocket( Socket socket, InetSocketAddress targetAddress ) throws IOException {
        String hostname = this.peerHostname;
        if (hostname == null) {
            hostname = normalizeHostname(targetAddress.getHostString());
        }
        return (SSLSocket) this.sslSocketFactory.createSocket( socket, hostname, targetAddress.getPort(), true );
    }

    /**
     * Null-tolerant close for error paths, so a failure while closing never replaces the exception
     * that caused the cleanup.
     */
    private static void closeQuietly( Socket socket, Throwable e ) {
        if( socket == null ) {
            return;
        }

        try {
            socket.close();
        } catch( final IOException suppressed ) {
            e.addSuppressed(suppressed);
        }
    }

    /**
     * Hands the socket a new object built by copyParameters rather than the stored instance.
     */
    private void applyParameters( SSLSocket sslSocket ) {
        if( this.sslParameters != null ) {
            sslSocket.setSSLParameters( copyParameters( this.sslParameters ) );
        }
    }

    /**
     * Replays queued SSL calls after the stored parameters, so a queued setSSLParameters or
     * setEnabledProtocols overrides them; a warning is logged when the queue is non-empty, but the
     * calls still run.
     */
    private void applySslActions( SSLSocket sslSocket ) throws IOException {
        if( !this.sslActions.isEmpty() ) {
            Logger.warn( "there should be no SSL calls prior to TCP connect" );
        }

        for( IoConsumer<SSLSocket> sslAction : this.sslActions ) {
            sslAction.apply( sslSocket );
        }
    }

    private void configureServerNames( SSLSocket sslSocket ) throws IOException {
        if( this.sslParameters != null && this.sslParameters.getServerNames() != null ) {
            setServerNamesFromParams( sslSocket );
            return;
        }
        if( this.peerHostname == null || isIpLiteral( this.peerHostname ) ) {
            return;
        }
        setSniHostname( sslSocket );
    }

    /**
     * Reads the socket's current parameters and replaces only the server names, keeping whatever
     * the queued SSL calls set.
     */
    private void setServerNamesFromParams( SSLSocket sslSocket ) {
        SSLParameters wrappedParams = copyOrNewParameters( sslSocket );
        wrappedParams.setServerNames( this.sslParameters.getServerNames() );
        sslSocket.setSSLParameters( wrappedParams );
    }

    /**
     * SNIHostName rejects names it cannot accept with IllegalArgumentException, which is rethrown
     * as IOException so callers of connect see an I/O failure for a bad hostname.
     */
    private void setSniHostname( SSLSocket sslSocket ) throws IOException {
        SSLParameters params = copyOrNewParameters( sslSocket );
        try {
            params.setServerNames( Collections.singletonList( new SNIHostName( this.peerHostname ) ) );
            sslSocket.setSSLParameters( params );
        } catch( IllegalArgumentException e ) {

            throw new IOException( "Invalid logical TLS peer hostname for SNI: " + this.peerHostname, e );

        }
    }

    /**
     * Falls back to an empty SSLParameters if the socket returns null.
     */
    private static SSLParameters copyOrNewParameters( SSLSocket sslSocket ) {
        SSLParameters params = sslSocket.getSSLParameters();
        return params != null ? params : new SSLParameters();
    }

    /**
     * Builds a new SSLParameters field by field. Need and want client auth are set by at most one
     * branch because setting either on SSLParameters clears the other; need wins when the source
     * reports both.
     */
    private static SSLParameters copyParameters( SSLParameters source ) {
        SSLParameters result = new SSLParameters( source.getCipherSuites(), source.getProtocols() );
        if( source.getNeedClientAuth() ) {
            result.setNeedClientAuth( true );
        } else if( source.getWantClientAuth() ) {
            result.setWantClientAuth( true );
        }

        result.setAlgorithmConstraints( source.getAlgorithmConstraints() );
        result.setEndpointIdentificationAlgorithm( source.getEndpointIdentificationAlgorithm() );
        result.setServerNames( source.getServerNames() );
        result.setSNIMatchers( source.getSNIMatchers() );
        result.setUseCipherSuitesOrder( source.getUseCipherSuitesOrder() );
        result.setEnableRetransmissions( source.getEnableRetransmissions() );
        result.setMaximumPacketSize( source.getMaximumPacketSize() );
        result.setApplicationProtocols( source.getApplicationProtocols() );
        return result;
    }

    /**
     * Example: " [Fe80::1] " becomes "fe80::1" and "DB.Example.COM.." becomes "db.example.com".
     * Locale.ROOT keeps lower-casing independent of the default locale. A null name, or one left
     * empty after trimming and stripping, throws IOException.
     */
    private static String normalizeHostname( String hostname ) throws IOException {
        if( hostname == null ) {
            throw new IOException( "Logical TLS peer host must not be null" );
        }

        String result = hostname.trim();
        if( result.startsWith( "[" ) && result.endsWith( "]" ) ) {
            result = result.substring( 1, result.length() - 1 );
        }
        while( result.endsWith( "." ) ) {
            result = result.substring( 0, result.length() - 1 );
        }

        if( result.isEmpty() ) {
            throw new IOException( "Logical TLS peer host must not be empty" );
        }

        return result.toLowerCase( Locale.ROOT );
    }

    /**
     * Guava's isInetAddress checks only the literal text and does no DNS lookup; "fe80::1%eth0" is
     * checked as "fe80::1" and counts as a literal.
     */
    private static boolean isIpLiteral( String hostname ) {
        // Strip an IPv6 zone id before checking
        int zoneIdStart = hostname.indexOf( '%' );
        String addressPart = zoneIdStart >= 0 ? hostname.substring( 0, zoneIdStart ) : hostname;
        return InetAddresses.isInetAddress( addressPart );
    }

    /**
     * Only forwards to the base; calling it does not set wrapped, so the setters below keep
     * queuing until connect succeeds.
     */
    @Override
    public void setDelegate( SSLSocket socket ) {
        super.setDelegate( socket );
    }

    /**
     * Before connect, returns a copy of the stored parameters or an empty object; it does not
     * reflect any queued setSSLParameters call, and changing the result does not affect the
     * socket.
     */
    @Override
    public SSLParameters getSSLParameters() {
        if( this.wrapped ) {
            return super.getSSLParameters();
        }

        return this.sslParameters != null ? copyParameters( this.sslParameters ) : new SSLParameters();
    }

    /**
     * Before connect, the parameters object is captured by reference, so changes the caller makes
     * to it before connect are seen when the call is replayed.
     */
    @Override
    public void setSSLParameters( final SSLParameters parameters ) {
        if( this.wrapped ) {
            super.setSSLParameters( parameters );
        } else {
            this.sslActions.add( target -> target.setSSLParameters( parameters ) );
        }
    }

    /**
     * Queued on the plain-socket list because binding must happen before the TCP connect in
     * openSocket.
     */
    @Override
    public void bind( final SocketAddress bindAddress ) throws IOException {
        if( this.wrapped ) {
            super.bind( bindAddress );
        } else {
            this.socketActions.add( target -> target.bind( bindAddress ) );
        }
    }

    @Override
    public void setTcpNoDelay( final boolean on ) throws SocketException {
        if( this.wrapped ) {
            super.setTcpNoDelay( on );
        } else {
            this.socketActions.add( target -> target.setTcpNoDelay( on ) );
        }
    }

    @Override
    public void setSoLinger( final boolean on, final int timeout ) throws SocketException {
        if( this.wrapped ) {
            super.setSoLinger( on, timeout );
        } else {
            this.socketActions.add( target -> target.setSoLinger( on, timeout ) );
        }
    }

    @Override
    public void setOOBInline( final boolean on ) throws SocketException {
        if( this.wrapped ) {
            super.setOOBInline( on );
        } else {
            this.socketActions.add( target -> target.setOOBInline( on ) );
        }
    }

    /**
     * Synchronized like the inherited method; before connect the value goes to the plain-socket
     * queue, not the SSL one.
     */
    @Override
    public synchronized void setSoTimeout( final int timeout ) throws SocketException {
        if( this.wrapped ) {
            super.setSoTimeout( timeout );
        } else {
            this.socketActions.add( target -> target.setSoTimeout( timeout ) );
        }
    }

    @Override
    public synchronized void setSendBufferSize( final int size ) throws SocketException {
        if( this.wrapped ) {
            super.setSendBufferSize( size );
        } else {
            this.socketActions.add( target -> target.setSendBufferSize( size ) );
        }
    }

    @Override
    public synchronized void setReceiveBufferSize( final int size ) throws SocketException {
        if( this.wrapped ) {
            super.setReceiveBufferSize( size );
        } else {
            this.socketActions.add( target -> target.setReceiveBufferSize( size ) );
        }
    }

    @Override
    public void setKeepAlive( final boolean enabled ) throws SocketException {
        if( this.wrapped ) {
            super.setKeepAlive( enabled );
        } else {
            this.socketActions.add( target -> target.setKeepAlive( enabled ) );
        }
    }

    @Override
    public void setTrafficClass( final int classValue ) throws SocketException {
        if( this.wrapped ) {
            super.setTrafficClass( classValue );
        } else {
            this.socketActions.add( target -> target.setTrafficClass( classValue ) );
        }
    }

    @Override
    public void setReuseAddress( final boolean enabled ) throws SocketException {
        if( this.wrapped ) {
            super.setReuseAddress( enabled );
        } else {
            this.socketActions.add( target -> target.setReuseAddress( enabled ) );
        }
    }

    @Override
    public void setPerformancePreferences( final int connectionTime, final int latency, final int bandwidth ) {
        if( this.wrapped ) {
            super.setPerformancePreferences( connectionTime, latency, bandwidth );
        } else {
            this.socketActions.add( target -> target.setPerformancePreferences( connectionTime, latency, bandwidth ) );
        }
    }

    /**
     * The array is captured as passed, so changes made to it before connect reach the replay.
     */
    @Override
    public void setEnabledCipherSuites( final String[] suites ) {
        if( this.wrapped ) {
            super.setEnabledCipherSuites( suites );
        } else {
            this.sslActions.add( target -> target.setEnabledCipherSuites( suites ) );
        }
    }

    @Override
    public void setEnabledProtocols( final String[] protocols ) {
        if( this.wrapped ) {
            super.setEnabledProtocols( protocols );
        } else {
            this.sslActions.add( target -> target.setEnabledProtocols( protocols ) );
        }
    }

    /**
     * Listeners added before connect are attached to the SSL socket during connect, before the
     * caller can start a handshake.
     */
    @Override
    public void addHandshakeCompletedListener( final HandshakeCompletedListener listener ) {
        if( this.wrapped ) {
            super.addHandshakeCompletedListener( listener );
        } else {
            this.sslActions.add( target -> target.addHandshakeCompletedListener( listener ) );
        }
    }

    @Override
    public void setUseClientMode( final boolean mode ) {
        if( this.wrapped ) {
            super.setUseClientMode( mode );
        } else {
            this.sslActions.add( target -> target.setUseClientMode( mode ) );
        }
    }

    @Override
    public void setNeedClientAuth( final boolean need ) {
        if( this.wrapped ) {
            super.setNeedClientAuth( need );
        } else {
            this.sslActions.add( target -> target.setNeedClientAuth( need ) );
        }
    }

    @Override
    public void setWantClientAuth( final boolean want ) {
        if( this.wrapped ) {
            super.setWantClientAuth( want );
        } else {
            this.sslActions.add( target -> target.setWantClientAuth( want ) );
        }
    }

    /**
     * Like the other SSL setters, this call is queued until connect and replayed after the stored
     * parameters but before the server names are set.
     */
    @Override
    public void setEnableSessionCreation( final boolean flag ) {
        if( this.wrapped ) {
            super.setEnableSessionCreation( flag );
        } else {
            this.sslActions.add( target -> target.setEnableSessionCreation( flag ) );
        }
    }
}
