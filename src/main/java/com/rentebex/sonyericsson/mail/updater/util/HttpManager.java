package com.rentebex.sonyericsson.mail.updater.util;

import java.io.IOException;
import java.net.ProxySelector;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The one HTTP client of the updater, shared by the update check and the package download. Requests
 * go through the system's proxy setting, if any.
 */
public class HttpManager {

    private static final int TIMEOUT = 20 * 1000;

    private static final DefaultHttpClient sClient;

    static {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT);

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        sClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemeRegistry), params);
        sClient.setRoutePlanner(new ProxySelectorRoutePlanner(schemeRegistry, ProxySelector.getDefault()));
    }

    /**
     * Private constructor prevents instantiation
     */
    private HttpManager() {
    }

    public static HttpResponse execute(HttpHost target, HttpRequest request) throws IOException {
        return sClient.execute(target, request);
    }

    public static HttpResponse execute(HttpUriRequest request) throws IOException {
        return sClient.execute(request);
    }
}
