/*
 * Builds TLS sockets for HTTP connections. The constructor sets up one SSLContext from an optional
 * client key manager and a per-host trust manager, and new sockets come from that context's socket
 * factory. connectSocket takes a caller's socket or a fresh unconnected one, binds it locally only
 * when asked, then connects it and sets its read timeout from the HttpParams. The four-argument
 * createSocket layers TLS over a socket that is already connected.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.client;

import android.content.Context;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The https socket factory of EASClient. Server certificates are checked by the trust manager
 * TrustManagerFactory gives for the host; the client certificate, when one is used, comes from
 * TrustKeyManagerFactory.
 */
@SuppressWarnings("deprecation")
public class TrustedSocketFactory implements LayeredSocketFactory {
    private final SSLSocketFactory mSocketFactory;

    public TrustedSocketFactory(Context context, String host, boolean secure,
            boolean useClientCertificate) throws NoSuchAlgorithmException, KeyManagementException {
        // The key manager is asked for only when a client certificate is wanted; otherwise null is
        // passed to init.
        KeyManager[] keyManagers = useClientCertificate
                ? TrustKeyManagerFactory.getInstance().getKeyManager(context) : null;
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers,
                new TrustManager[] { TrustManagerFactory.get(context, host, secure) }, null);
        mSocketFactory = sslContext.getSocketFactory();
    }

    public Socket createSocket() throws IOException {
        return mSocketFactory.createSocket();
    }

    public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress,
            int localPort, HttpParams params) throws IOException {
        // Without a caller socket, an unconnected socket is created so the bind and timeouts below
        // can apply before connecting.
        Socket socket = (sock != null) ? sock : createSocket();
        if (localAddress != null || localPort > 0) {
            // Math.max turns a negative port into 0, meaning any free port; for example, an
            // address with localPort -1 binds to port 0.
            socket.bind(new InetSocketAddress(localAddress, Math.max(localPort, 0)));
        }
        // The connection timeout comes from the params, where 0 means wait without limit.
        socket.connect(new InetSocketAddress(host, port),
                HttpConnectionParams.getConnectionTimeout(params));
        socket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
        return socket;
    }

    public boolean isSecure(Socket sock) {
        // Secure only by type: any SSLSocket counts, whatever the handshake state.
        return sock instanceof SSLSocket;
    }

    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
            throws IOException {
        // With autoClose true, closing the TLS socket also closes the underlying one.
        return mSocketFactory.createSocket(socket, host, port, autoClose);
    }
}
