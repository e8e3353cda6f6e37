/*
 * Presents an SSLSocket whose overridden operations are all forwarded to a replaceable inner
 * SSLSocket held in delegate. Until a delegate is set, each forwarded call throws
 * IllegalStateException through getDelegate, except close, which does nothing. The overridden
 * methods never touch the socket state this object inherits from SSLSocket; subclasses supply the
 * inner socket through setDelegate or the one-argument constructor.
 */
package app.utils.connman.mongodb;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

public class DelegatingSslSocket extends SSLSocket {
    /**
     * The socket that calls go to; null until set, and protected so subclasses can read it without
     * the null check.
     */
    protected SSLSocket delegate;

    /**
     * Leaves delegate null, so forwarded calls throw until setDelegate is called.
     */
    protected DelegatingSslSocket() {
        this( null );
    }

    /**
     * Calls the overridable setDelegate during construction, before any subclass fields are
     * initialized, so an override must not depend on them.
     */
    protected DelegatingSslSocket( SSLSocket delegate ) {
        this.setDelegate( delegate );
    }

    /**
     * Replaces the target without closing or otherwise touching the previous one; null is accepted
     * and makes forwarded calls throw again.
     */
    public void setDelegate( SSLSocket delegate ) {
        this.delegate = delegate;
    }

    /**
     * The single check behind every forwarded call: returns the delegate or throws
     * IllegalStateException, an unchecked exception even from methods that declare IOException.
     */
    private SSLSocket getDelegate() {
        if( this.delegate != null ) {
            return this.delegate;
        }

        throw new IllegalStateException( "SSL socket has not been set" );
    }

    @Override
    public SSLSession getHandshakeSession() {
        return getDelegate().getHandshakeSession();
    }

    @Override
    public SSLParameters getSSLParameters() {
        return getDelegate().getSSLParameters();
    }

    @Override
    public void setSSLParameters( SSLParameters p ) {
        getDelegate().setSSLParameters( p );
    }

    /**
     * Forwards as is, so a subclass that creates its delegate during connect must override both
     * overloads; otherwise getDelegate throws first.
     */
    @Override
    public void connect( SocketAddress endpoint ) throws IOException {
        getDelegate().connect( endpoint );
    }

    @Override
    public void connect( SocketAddress endpoint, int timeout ) throws IOException {
        getDelegate().connect( endpoint, timeout );
    }

    @Override
    public void bind( SocketAddress bindpoint ) throws IOException {
        getDelegate().bind( bindpoint );
    }

    @Override
    public InetAddress getInetAddress() {
        return getDelegate().getInetAddress();
    }

    @Override
    public InetAddress getLocalAddress() {
        return getDelegate().getLocalAddress();
    }

    @Override
    public int getPort() {
        return getDelegate().getPort();
    }

    @Override
    public int getLocalPort() {
        return getDelegate().getLocalPort();
    }

    @Override
    public SocketAddress getRemoteSocketAddress() {
        return getDelegate().getRemoteSocketAddress();
    }

    @Override
    public SocketAddress getLocalSocketAddress() {
        return getDelegate().getLocalSocketAddress();
    }

    @Override
    public SocketChannel getChannel() {
        return getDelegate().getChannel();
    }

    /**
     * The streams come straight from the delegate, so reads and writes obtained through them never
     * pass through this wrapper.
     */
    @Override
    public InputStream getInputStream() throws IOException {
        return getDelegate().getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return getDelegate().getOutputStream();
    }

    @Override
    public void setTcpNoDelay( boolean on ) throws SocketException {
        getDelegate().setTcpNoDelay( on );
    }

    @Override
    public boolean getTcpNoDelay() throws SocketException {
        return getDelegate().getTcpNoDelay();
    }

    @Override
    public void setSoLinger( boolean on, int linger ) throws SocketException {
        getDelegate().setSoLinger( on, linger );
    }

    @Override
    public int getSoLinger() throws SocketException {
        return getDelegate().getSoLinger();
    }

    @Override
    public void sendUrgentData( int value ) throws IOException {
        getDelegate().sendUrgentData( value );
    }

    @Override
    public void setOOBInline( boolean on ) throws SocketException {
        getDelegate().setOOBInline( on );
    }

    @Override
    public boolean getOOBInline() throws SocketException {
        return getDelegate().getOOBInline();
    }

    /**
     * synchronized here locks this wrapper, not the delegate, matching the inherited declarations
     * of the timeout and buffer-size accessors.
     */
    @Override
    public synchronized void setSoTimeout( int timeout ) throws SocketException {
        getDelegate().setSoTimeout( timeout );
    }

    @Override
    public synchronized int getSoTimeout() throws SocketException {
        return getDelegate().getSoTimeout();
    }

    @Override
    public synchronized void setSendBufferSize( int size ) throws SocketException {
        getDelegate().setSendBufferSize( size );
    }

    @Override
    public synchronized int getSendBufferSize() throws SocketException {
        return getDelegate().getSendBufferSize();
    }

    @Override
    public synchronized void setReceiveBufferSize( int size ) throws SocketException {
        getDelegate().setReceiveBufferSize( size );
    }

    @Override
    public synchronized int getReceiveBufferSize() throws SocketException {
        return getDelegate().getReceiveBufferSize();
    }

    @Override
    public void setKeepAlive( boolean on ) throws SocketException {
        getDelegate().setKeepAlive( on );
    }

    @Override
    public boolean getKeepAlive() throws SocketException {
        return getDelegate().getKeepAlive();
    }

    @Override
    public void setTrafficClass( int value ) throws SocketException {
        getDelegate().setTrafficClass( value );
    }

    @Override
    public int getTrafficClass() throws SocketException {
        return getDelegate().getTrafficClass();
    }

    @Override
    public void setReuseAddress( boolean on ) throws SocketException {
        getDelegate().setReuseAddress( on );
    }

    @Override
    public boolean getReuseAddress() throws SocketException {
        return getDelegate().getReuseAddress();
    }

    /**
     * Checks the field directly rather than through getDelegate, so closing before a delegate
     * exists does nothing instead of throwing; a closed delegate stays set, so later calls still
     * reach it.
     */
    @Override
    public synchronized void close() throws IOException {
        if( this.delegate != null ) {
            getDelegate().close();
        }
    }

    @Override
    public void shutdownInput() throws IOException {
        getDelegate().shutdownInput();
    }

    @Override
    public void shutdownOutput() throws IOException {
        getDelegate().shutdownOutput();
    }

    /**
     * Also needs a delegate, so printing or logging this object before one is set throws
     * IllegalStateException.
     */
    @Override
    public String toString() {
        return getDelegate().toString();
    }

    /**
     * Reflects only the delegate's state; before a delegate is set this throws rather than
     * returning false.
     */
    @Override
    public boolean isConnected() {
        return getDelegate().isConnected();
    }

    @Override
    public boolean isBound() {
        return getDelegate().isBound();
    }

    @Override
    public boolean isClosed() {
        return getDelegate().isClosed();
    }

    @Override
    public boolean isInputShutdown() {
        return getDelegate().isInputShutdown();
    }

    @Override
    public boolean isOutputShutdown() {
        return getDelegate().isOutputShutdown();
    }

    @Override
    public void setPerformancePreferences( int connectionTime, int latency, int bandwidth ) {
        getDelegate().setPerformancePreferences( connectionTime, latency, bandwidth );
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return getDelegate().getSupportedCipherSuites();
    }

    @Override
    public String[] getEnabledCipherSuites() {
        return getDelegate().getEnabledCipherSuites();
    }

    @Override
    public void setEnabledCipherSuites( String[] suites ) {
        getDelegate().setEnabledCipherSuites( suites );
    }

    @Override
    public String[] getSupportedProtocols() {
        return getDelegate().getSupportedProtocols();
    }

    @Override
    public String[] getEnabledProtocols() {
        return getDelegate().getEnabledProtocols();
    }

    @Override
    public void setEnabledProtocols( String[] protocols ) {
        getDelegate().setEnabledProtocols( protocols );
    }

    @Override
    public SSLSession getSession() {
        return getDelegate().getSession();
    }

    @Override
    public void addHandshakeCompletedListener( HandshakeCompletedListener listener ) {
        getDelegate().addHandshakeCompletedListener( listener );
    }

    @Override
    public void removeHandshakeCompletedListener( HandshakeCompletedListener listener ) {
        getDelegate().removeHandshakeCompletedListener( listener );
    }

    /**
     * The handshake runs on the delegate, using whatever parameters and listeners were applied to
     * it.
     */
    @Override
    public void startHandshake() throws IOException {
        getDelegate().startHandshake();
    }

    @Override
    public void setUseClientMode( boolean mode ) {
        getDelegate().setUseClientMode( mode );
    }

    @Override
    public boolean getUseClientMode() {
        return getDelegate().getUseClientMode();
    }

    @Override
    public void setNeedClientAuth( boolean need ) {
        getDelegate().setNeedClientAuth( need );
    }

    @Override
    public boolean getNeedClientAuth() {
        return getDelegate().getNeedClientAuth();
    }

    @Override
    public void setWantClientAuth( boolean want ) {
        getDelegate().setWantClientAuth( want );
    }

    @Override
    public boolean getWantClientAuth() {
        return getDelegate().getWantClientAuth();
    }

    @Override
    public void setEnableSessionCreation( boolean flag ) {
        getDelegate().setEnableSessionCreation( flag );
    }

    @Override
    public boolean getEnableSessionCreation() {
        return getDelegate().getEnableSessionCreation();
    }
}
