/*
 * Builds the HTTP(S) connection to an EAS server from a set of account properties and sends EAS
 * requests over it. The constructor parses host, port, path and credentials, derives the device
 * and user-agent header values, and then chooses a transport. Apache DefaultHttpClient is used
 * unless the account is SSL and no Context is given; in that case each call opens an
 * HttpsURLConnection. If the properties carry no protocol version yet, the constructor runs an
 * OPTIONS discovery and writes the results back into the same Properties object. After that,
 * execute() sends each request with a per-command socket timeout, and abort() and
 * getRedirectLocation() act on state left by the last execute().
 */
package com.rentebex.sonyericsson.mail.engine.protocol.client;

import android.content.Context;
import android.net.Proxy;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.rentebex.sonyericsson.mail.engine.Exceptions;
import com.rentebex.sonyericsson.mail.engine.Utils;
import com.rentebex.sonyericsson.mail.engine.protocol.EAS;
import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.EASVersionException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.request.EASRequest;
import com.rentebex.sonyericsson.mail.engine.protocol.client.request.RequestActivate;
import com.rentebex.sonyericsson.mail.engine.protocol.client.request.RequestOptions;
import com.rentebex.sonyericsson.mail.engine.protocol.client.request.RequestPing;
import com.rentebex.sonyericsson.mail.engine.protocol.client.request.RequestSync;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseOptions;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase;
import com.rentebex.sonyericsson.mail.platform.EasSettings;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Properties;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

public class EASClient {
    private static final String TAG = EASClient.class.getSimpleName();
    private static final Log log = AndLogFactory.getLog(EASClient.class);

    /**
     * Versions this client can speak, ordered from newest to oldest.
     */
    public static final EASVersion VERSIONS_SUPPORTED_BY_CLIENT[] =
        {EASVersion.EAS_14_1, EASVersion.EAS_14_0, EASVersion.EAS_12_1, EASVersion.EAS_12_0,
            EASVersion.EAS_2_5};

    /**
     * Transport flags parsed once in the constructor; together with mContext they decide whether
     * mHttpClient is built or left null.
     */
    final private boolean mUseSSL;
    final private boolean mUseClientCertificate;
    final private boolean mUseProxy;
    final private Context mContext;
    // Connection timeouts in milli second.
    private final int CONNECTION_TIMEOUT = 60 * 1000;
    private final int SOCKET_TIMEOUT = 60 * 1000;
    /**
     * Sync requests get five minutes per socket read, so they can wait longer than the 60 second
     * default.
     */
    private final int SOCKET_TIMEOUT_FOR_SYNC = 5 * 60 * 1000;
    /**
     * Used for a Ping only when it carries no positive heartbeat; 33 minutes is 1,980,000 ms.
     */
    private final int SOCKET_TIMEOUT_FOR_PING = 33 * 60 * 1000;
    private final int SOCKET_TIMEOUT_FOR_OPTIONS = 60 * 1000;
    private final int SOCKET_TIMEOUT_FOR_ACTIVATE = 30*1000;
    // Account properties used to build HTTP header.
    final public String mDeviceType;
    final public String mDeviceId;
    final private String mDomain;
    final public String mHostUrl;
    final public String mUserId;
    final private String mPassword;
    final public String mUserAgent;
    final public String mUserCredentials;
    final public String mAcceptMultiPart;
    final public Locale mLocale;
    final public String mRoundTripId;
    /**
     * Not final, so a caller can replace the policy key on a live client; it starts as the
     * X-MS-PolicyKey account property.
     */
    public String mPolicyKey;
    // Server related properties.
    final private int mPort;
    /**
     * Scheme, host and port every request is sent to; its string form also prefixes the URLs used
     * by the HttpsURLConnection path.
     */
    final private HttpHost mTarget;
    /**
     * Null only when SSL is on and no Context was given; every method branches on this to pick the
     * Apache client path or the HttpsURLConnection path.
     */
    final private DefaultHttpClient mHttpClient;
    /**
     * Holds the connection most recently opened by execute() on the HttpsURLConnection path, so
     * abort() can disconnect it.
     */
    private HttpsURLConnection mHttpsConnection;
    public EASVersion mProtocolVersion;
    public final String mSASVersion;
    public  String mProvisionUse;
    public  String mSettingsUse;
    /**
     * Static -1 sentinel shared by all instances; the first constructor fills it with the SDK
     * level, and the proxy setup only runs when it is 11 or lower.
     */
    public static int mDeviceVer = -1;
    
    private static TrustManager[] trustManagers;

    /**
     * Filled by the redirect handler installed in execute() when a 301 or 302 is followed, and
     * cleared at the start of each Apache-path execute().
     */
    private String mRedirectLocation = null;
    
    /**
     * Carries the four values found by an OPTIONS request; the provision and settings fields are
     * "T" when the server lists that command and null otherwise.
     */
    private class CommandOptionValue{
        public String mProtocol;
        public String mServerAS;
        public String mProvisioinUse;
        public String mSettingUse;
        
        public CommandOptionValue(String protocol, String provisionUse, String settingUse, String serverAS){
            mProtocol = protocol;
            mProvisioinUse = provisionUse;
            mSettingUse = settingUse;
            mServerAS = serverAS;
        }
    }
    
    /* default */public EASClient(Context context, Properties accountData) throws EASClientException,
        EASVersionException, MalformedURLException, ProtocolException, ClientProtocolException, HttpResponseException,
        SSLException, UnknownHostException, SocketException, SocketTimeoutException, InterruptedIOException,
        IOException {
        // The constructor fills every final field, chooses the transport, and can perform network
        // I/O through discoverCommandOptions(). It also writes Port and the discovered server
        // values back into accountData, which the caller owns.
        super();

        if (null == accountData) {
            throw new EASClientException("Null account information submitted.");
        }

        mContext = context;

        // Connection setting.
        mUseSSL = accountData.getProperty("UseSSL", "F").equals("T");
        // Each flag is true only for the exact value "T"; a missing property or any other value
        // gives false.
        mUseClientCertificate = accountData.getProperty("UseClientCertificate", "F").equals("T");
        mUseProxy = accountData.getProperty("UseProxy", "F").equals("T");

        // Obtained properties.
        mDomain = accountData.getProperty("Domain");
        mUserId = accountData.getProperty("User");
        mPassword = accountData.getProperty("Password");
        // Host may carry a port and a path, for example "host:8443/eas/x"; the default is an empty
        // string, so the splits below always have a first element.
        final String hostandport = accountData.getProperty("Host", "");

        // handle a url style host, i.e. one that ends in a URL path
        final String hostAndPathSplit[] = hostandport.split("/", 2);
        // With the example "host:8443/eas/x", the split on the first slash gives "host:8443" and
        // "eas/x".
        final String hostAndPort = hostAndPathSplit[0];
        if (hostAndPathSplit.length > 1) {
            // This assigns a static field on EAS, so the path chosen here is shared by every
            // client in the process, and the last constructor to run wins.
            EAS.ACTIVESYNC_PATH = "/" + hostAndPathSplit[1];
        } else {
            EAS.ACTIVESYNC_PATH = "/Microsoft-Server-ActiveSync";
        }

        // handle a host-and-port style host
        final String sasplit[] = hostAndPort.split(":", 2);
        // Splitting "host:8443" on the first colon gives mHostUrl "host", and "8443" is stored as
        // the Port property.
        mHostUrl = sasplit[0];
        // The Port property is set here, before the SSL branch reads it, so a port in the host
        // string overrides any separate Port setting.
        if (sasplit.length > 1) {
            // hostandport has port number overriding default
            accountData.setProperty("Port", sasplit[1]);
        }

        mLocale = Locale.getDefault();
        mAcceptMultiPart = accountData.getProperty("MS-ASAcceptMultiPart");
        mPolicyKey = accountData.getProperty("X-MS-PolicyKey");
        mRoundTripId = accountData.getProperty("RoundTripId");
        mDeviceType = makeupDeviceType(accountData.getProperty("DeviceType"));
        mDeviceId = makeupDeviceId(accountData.getProperty("DeviceId"));
        final String appVersion = accountData.getProperty("ApplicationVersion", "1.0");
        mUserAgent = makeupUserAgent(mDeviceType, appVersion);
        // Credentials are encoded once at construction; the OPTIONS header and the Authorization
        // header of later requests both rely on this value.
        mUserCredentials = makeupUserCredentials(mDomain, mUserId, mPassword);
        if (mDeviceVer == -1) {
            mDeviceVer = Build.VERSION.SDK_INT;
        }

        log.info("Host = " + mHostUrl);
        log.info("Username = " + mUserId);
        log.info("DeviceId = " + mDeviceId);
        log.info("DeviceType = " + mDeviceType);
        // Build HTTP(S) connection.
        HttpParams httpParameter = new BasicHttpParams();
        // Expect-continue is off, so request bodies are sent straight away instead of waiting for
        // a 100 Continue reply; both timeouts default to 60 s here, and execute() overrides the
        // socket timeout for some commands.
        HttpProtocolParams.setVersion(httpParameter, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(httpParameter, "UTF-8");
        HttpProtocolParams.setUseExpectContinue(httpParameter, false);
        HttpConnectionParams.setConnectionTimeout(httpParameter, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParameter, SOCKET_TIMEOUT);

        HttpClientParams.setRedirecting(httpParameter, true);

        if (null != mContext) {
            TrustManagerFactory.initialize(mContext.getApplicationContext());
        }

        // The thread-safe manager lets one DefaultHttpClient serve concurrent requests; the
        // registry starts empty and only the schemes registered below exist.
        final ClientConnectionManager conMgr = new ThreadSafeClientConnManager(httpParameter,
                new SchemeRegistry());

        if (mUseSSL) {
            // Evaluate port number for HTTPS.
            mPort = Integer.parseInt(accountData.getProperty("Port", "443"));
            // Port defaults to 443 when neither the Host string nor a Port property gives one; a
            // non-numeric port throws NumberFormatException out of the constructor.
            mTarget = new HttpHost(mHostUrl, mPort, "https");

            // A null mHttpClient on this branch is what later sends discoverCommandOptions() and
            // execute() down the HttpsURLConnection path.
            if (null == mContext) {
                // Without a context, fall back to HttpsURLConnection with
                // the default server certificate checks.

                mHttpClient = null;

            } else {
                try {
                    // HTTPS is registered with TrustedSocketFactory on the account port; a socket
                    // factory setup failure is wrapped in EASClientException.
                    mHttpClient = new DefaultHttpClient(conMgr, httpParameter);
                    mHttpClient
                            .getConnectionManager()
                            .getSchemeRegistry()
                            .register(
                                    new Scheme("https", new TrustedSocketFactory(mContext, mHostUrl, true,
                                            mUseClientCertificate), mPort));
                    // A plain http scheme is also registered on the same port; the proxy code
                    // below re-registers "http" on the proxy port, which replaces this entry.
                    mHttpClient.getConnectionManager().getSchemeRegistry()
                            .register(new Scheme("http", new PlainSocketFactory(), mPort));
                } catch (NoSuchAlgorithmException e) {
                    throw (new EASClientException(e));
                } catch (KeyManagementException e) {
                    throw (new EASClientException(e));
                } catch (IllegalArgumentException e) {
                    throw (new EASClientException(e));
                }
            }
        } else {
            // Evaluate port number for HTTP.
            mPort = Integer.parseInt(accountData.getProperty("Port", "80"));
            // Port defaults to 80 for plain HTTP; only an http scheme is registered, so this
            // client cannot reach an https target.
            mTarget = new HttpHost(mHostUrl, mPort, "http");
            mHttpClient = new DefaultHttpClient(conMgr, httpParameter);
            try {
                mHttpClient.getConnectionManager().getSchemeRegistry()
                        .register(new Scheme("http", new PlainSocketFactory(), mPort));
            } catch (IllegalArgumentException e) {
                throw new EASClientException(e);
            }
        }

        // Check and setup proxy if needed.
        if (mDeviceVer <= 11) {
            // Proxy routing is applied only when all of these hold: SDK 11 or lower, the UseProxy
            // flag is set, and the Apache client exists.
            if (mUseProxy) {
                if (null != mHttpClient) {
                    String hostName = null;
                    int hostPort = -1;

                    // Firstly get the host and port for proxy.
                    final String proxy = Settings.Secure.getString(context.getContentResolver(),
                            Settings.Secure.HTTP_PROXY);
                    // The setting is expected as "host:port"; a missing port or a non-numeric one
                    // leaves hostPort at -1, and that sends the code into the fallback below.
                    if (null != proxy) {
                        String[] proxy_strings = proxy.split(":");
                        try {
                            hostName = proxy_strings[0];
                            hostPort = Integer.parseInt(proxy_strings[1]);
                        } catch (Exception e) {
                            // do nothing, but check values below
                        }
                    }

                    // The fallback replaces both values with the platform defaults, even when only
                    // the port failed to parse.
                    if (null == hostName || -1 == hostPort) {
                        // If cannot get the values from setting, using the default
                        // one...
                        hostName = Proxy.getDefaultHost();
                        hostPort = Proxy.getPort(mContext);
                    }

                    // The proxy is set only if both values are usable after the fallback;
                    // otherwise requests go direct without an error.
                    if (null != hostName && -1 != hostPort) {
                        // At this point, proxy will be settled if all values are ok.
                        mHttpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
                                new HttpHost(hostName, hostPort));

                        // With SSL on, "http" is re-registered on the proxy port so the client can
                        // open the plain connection to the proxy.
                        if (mUseSSL) {
                            try {
                                mHttpClient
                                        .getConnectionManager()
                                        .getSchemeRegistry()
                                        .register(
                                                new Scheme("http", new PlainSocketFactory(), hostPort));
                            } catch (IllegalArgumentException e) {
                                EasSettings.Eventlog.e(context, TAG, "Invalid Proxy Host: " + hostName + ", Port: "
                                        + hostPort);
                                throw new EASClientException("Invalid Proxy Host: " + hostName + ", Port: " + hostPort);
                            }
                        }
                    }
                }
            }
        }

        // Evaluate supported and server properties.

        String protocolStrings = accountData.getProperty("MS-ASProtocolVersion");
        // Stored values from an earlier OPTIONS discovery are read first; discovery runs only when
        // the protocol version is missing.
        String saStrings = accountData.getProperty("MS-Server-ActiveSync");
        String pUse = accountData.getProperty("Provision");
        String sUse = accountData.getProperty("Settings");
        if (null == protocolStrings) {
            // Have not sent the OPTIONS request yet for this account, so do the
            // OPTIONS request to the server.
            CommandOptionValue options = discoverCommandOptions();
            // discoverCommandOptions() either returns a value or throws, so a null result here
            // only means the Apache path found no values to return.
            if (options != null){
                protocolStrings = options.mProtocol;
                saStrings = options.mServerAS;
                pUse = options.mProvisioinUse;
                sUse = options.mSettingUse;
            }
            // Only non-null values are written back, so keys the server did not report stay as
            // they were; once MS-ASProtocolVersion is stored, later clients built from these
            // properties skip OPTIONS.
            if (null != protocolStrings) {
                accountData.setProperty("MS-ASProtocolVersion", protocolStrings);
            }
            if (null != saStrings) {
                accountData.setProperty("MS-Server-ActiveSync", saStrings);
            }
            if (null != pUse) {
                accountData.setProperty("Provision", pUse);
            }
            if (null != sUse) {
                accountData.setProperty("Settings", sUse);
            }
        }

        // The last three values are read back from accountData rather than from the locals, so
        // they reflect what was just written.
        mProtocolVersion = EASVersion.getInstance(protocolStrings);
        mSASVersion = accountData.getProperty("MS-Server-ActiveSync");
        mProvisionUse = accountData.getProperty("Provision");
        mSettingsUse = accountData.getProperty("Settings");
    }
    /**
     * Sent the EAS OPTIONS command in order to discover the command options
     * supported by the server.
     * 
     * @return a {@link CommandOptionValue} object with the server options.
     */
     private CommandOptionValue discoverCommandOptions() throws EASClientException, MalformedURLException,
         ProtocolException, ClientProtocolException, HttpResponseException, SSLException, UnknownHostException,
         SocketException, SocketTimeoutException, InterruptedIOException, IOException {
         // Sends an OPTIONS request to the account host, then reads the protocol version, server
         // version and command list from the reply headers. Provision and Settings are each marked
         // "T" when the command list contains that command's name in any letter case.
         ResponseOptions response;
         CommandOptionValue retVal = null;
         String hostUrl = mTarget.toString();
         String hostName = null;

         // Build options request for OPTIONS command to the server.
         final RequestOptions requestOptions = new RequestOptions(mHostUrl, mUserAgent, mUserCredentials);
         log.debug(requestOptions);
         // Without a Context the network check is skipped and the request is attempted anyway.
         if ((null != mContext) && (!Utils.isNetworkConnected(mContext))) {
             throw (new SocketException("Network is disconnected..."));
         }

         // On the Apache path the socket timeout is set on the shared client parameters, so later
         // requests keep it until execute() sets another.
         if (null != mHttpClient) {
             // Method via Apache HttpClient library.
             // Change the socket timeout value for OPTION command.
             HttpParams httpParameter = mHttpClient.getParams();
             HttpConnectionParams.setSoTimeout(httpParameter, SOCKET_TIMEOUT_FOR_OPTIONS);
             mHttpClient.setParams(httpParameter);

             response = null;
             HttpResponse httpResponse = null;
             try {
                 // EAS reports a redirect as status 451; only the HttpResponseException branch
                 // turns it into a RedirectException carrying the host from
                 // Utils.checkRedirectHost. All other I/O exceptions are rethrown unchanged, and
                 // runtime failures are wrapped in EASClientException.
                 httpResponse = mHttpClient.execute(mTarget, requestOptions);
                 response = new ResponseOptions(httpResponse);
                 log.debug(response);
             } catch (SocketException e) {
                 throw e;
             } catch (SocketTimeoutException e) {
                 throw e;
             } catch (InterruptedIOException e) {
                 throw e;
             } catch (UnknownHostException e) {
                 throw e;
             } catch (SSLException e) {
                 throw e;
             } catch (HttpResponseException e) {
                 // Status code 451 is "Redirect" error in EAS protocol.
                 if (httpResponse != null && (e.getStatusCode() == 451)) {
                     hostName = Utils.checkRedirectHost(httpResponse);
                     throw new Exceptions.RedirectException(e, hostName);
                 }
                 throw e;
             } catch (ClientProtocolException e) {
                 throw e;
             } catch (IOException e) {
                 throw e;
             } catch (RuntimeException e) {
                 throw new EASClientException(e);
             }
             // Read Protocol commands if any specified in the header.
             String easProtocolVersion = null;
             String saProvisionUse = null;
             String saSettingsUse = null;
             String saVersions = null;
             easProtocolVersion = response.getVersion();
             saVersions = response.getSAVersion();
             String commands = response.getProtocolCommands();
             // The match is a case-insensitive substring test on the whole command header, for
             // example "Sync,Provision,Settings" sets both flags.
             if (null != commands) {
                 if (commands.toUpperCase().contains(EASCommandBase.EASCommand.PROVISION.description().toUpperCase())) {
                     saProvisionUse = "T";
                 }
                 if (commands.toUpperCase().contains(EASCommandBase.EASCommand.SETTINGS.description().toUpperCase())) {
                     saSettingsUse = "T";
                 }
             }
             retVal = new CommandOptionValue(easProtocolVersion, saProvisionUse, saSettingsUse, saVersions);
         } else {
             // Method via standard Http connection.
             HttpsURLConnection conn;
             try {
                 // This path is used only for SSL without a Context, so mTarget's string begins
                 // with https and the cast to HttpsURLConnection holds.
                 final URL u = new URL(hostUrl + EAS.ACTIVESYNC_PATH);
                 conn = (HttpsURLConnection) u.openConnection();
             } catch (MalformedURLException e) {
                 throw e;
             } catch (SocketException e) {
                 throw e;
             } catch (SocketTimeoutException e) {
                 throw e;
             } catch (InterruptedIOException e) {
                 throw e;
             } catch (UnknownHostException e) {
                 throw e;
             } catch (SSLException e) {
                 throw e;
             } catch (ProtocolException e) {
                 throw e;
             } catch (IOException e) {
                 throw e;
             }

             // Only the connect timeout is set; the read timeout keeps the connection's own
             // default.
             if (null != conn) {
                 // Change the connection timeout here to prevent a unexpected long
                 // time for waiting the connection.
                 conn.setConnectTimeout(CONNECTION_TIMEOUT);

                 try {
                     conn.setRequestMethod("OPTIONS");
                 } catch (ProtocolException e) {
                     throw e;
                 }
                 // The credentials are rebuilt here, and the result equals mUserCredentials
                 // because the inputs are the same fields.
                 conn.setRequestProperty("Authorization", "Basic "
                         + makeupUserCredentials(mDomain, mUserId, mPassword));

                 // This is the earliest that a network error can surface. We
                 // retrieve an object (either conn.getContent() or
                 // conn.getHeaderField()) and catch and check any exceptions. If
                 // this is try with an illegal alias on connection setup shows:
                 //
                 // java.net.UnknownHostException with "Unable to resolve host" error
                 //
                 final String rev = conn.getHeaderField(0);
                 // Field 0 is read as the status line; a null or empty value is reported as an
                 // unresolved host, because nothing came back from the server.
                 if (null == rev || rev.length() == 0) {
                     throw (new UnknownHostException("Host is unresolved: " + hostUrl));
                 }

                 // Note: cannot use a classic HttpResponse object here...
                 final String grc[] = rev.split(" ", 3);
                 int rc;
                 try {
                     // The status line is split into at most three parts, so "HTTP/1.1 200 OK"
                     // gives code 200 and reason "OK"; a non-numeric code becomes
                     // EASClientException.
                     response = new ResponseOptions(new BasicHttpResponse(new BasicStatusLine(HttpVersion.HTTP_1_1,
                             Integer.parseInt(grc[1]), grc[2])));
                 } catch (NumberFormatException e) {
                     throw new EASClientException(e);
                 }
                 // Header fields from index 1 on are copied in order until the connection returns
                 // no value at that index.
                 rc = 1;
                 // walk response headers
                 while (null != conn.getHeaderField(rc)) {
                     response.addHeader(conn.getHeaderFieldKey(rc), conn.getHeaderField(rc));
                     ++rc;
                 }

                 log.debug(response);
                 rc = response.getStatusLine().getStatusCode();
                 // Only 200 yields option values; any other status is logged and thrown as
                 // HttpResponseException with that code.
                 switch (rc) {
                     case 200:
                         // Read Protocol commands if any specified in the header.
                         String easProtocolVersion = null;
                         String saProvisionUse = null;
                         String saSettingsUse = null;
                         String saVersions = null;
                         easProtocolVersion = response.getVersion();
                         saVersions = response.getSAVersion();
                         String commands = response.getProtocolCommands();
                         if (null != commands) {
                             if (commands.toUpperCase().contains(EASCommandBase.EASCommand.PROVISION.description().toUpperCase())) {
                                 saProvisionUse = "T";
                             }
                             if (commands.toUpperCase().contains(EASCommandBase.EASCommand.SETTINGS.description().toUpperCase())) {
                                 saSettingsUse = "T";
                             }
                         }
                         retVal = new CommandOptionValue(easProtocolVersion, saProvisionUse, saSettingsUse, saVersions);
                         break;
                     default:
                         log.warn(requestOptions);
                         log.error(response);
                         throw (new HttpResponseException(rc, response.getStatusLine().getReasonPhrase()));
                 }

             } else {
                 throw (new EASClientException("Https connection failure."));
             }
         }
         return retVal;
     }    

    /**
     * Calls HTTP(S) request.
     * 
     * @param request An {@link EASRequest} instance with command information.
     * @return An {@link HttpResponse} instance.
     * @throws SocketException
     * @throws UnknownHostException
     * @throws SSLHandshakeException SSLHandshakeException if the Handshake is failed.
     */
    public HttpResponse execute(EASRequest request) throws EASClientException,
        UnknownHostException, SSLException, SocketException, SocketTimeoutException, InterruptedIOException, IOException {
        // Sends one request and returns the raw HTTP response; the caller reads the status and
        // entity. The status is not checked here, so error replies are returned the same way as
        // successful ones.
        HttpResponse r = null;
        HttpEntity e = null;

        // The network check runs only when a Context exists; a disconnected network fails fast
        // with SocketException before any request is built.
        if ((null != mContext) && (!Utils.isNetworkConnected(mContext))) {
            throw (new SocketException("Network is disconnected..."));
        }

        if (null != mHttpClient) {
            // Change the socket timeout value according to command here.
            if (request instanceof RequestPing) {
                // The heartbeat is in seconds, so 480 becomes (480 + 180) * 1000 = 660,000 ms; a
                // zero or negative heartbeat uses the 33 minute constant.
                HttpParams httpParameter = mHttpClient.getParams();
                // Call ping with lifetime = Heartbeat + 3 (min)
                int soTimeout = ((RequestPing)request).getHeartbeat();
                if(soTimeout > 0){
                    soTimeout += 180;
                    soTimeout *= 1000;
                }else{
                    soTimeout = SOCKET_TIMEOUT_FOR_PING;
                }
                // The timeout is stored in the client's shared parameters, so a later request of
                // another kind runs with whichever value was set last.
                HttpConnectionParams.setSoTimeout(httpParameter, soTimeout);
                mHttpClient.setParams(httpParameter);
            } else if (request instanceof RequestSync) {
                HttpParams httpParameter = mHttpClient.getParams();
                HttpConnectionParams.setSoTimeout(httpParameter, SOCKET_TIMEOUT_FOR_SYNC);
                mHttpClient.setParams(httpParameter);
            } else if (request instanceof RequestActivate) {
                HttpParams httpParameter = mHttpClient.getParams();
                HttpConnectionParams.setSoTimeout(httpParameter, SOCKET_TIMEOUT_FOR_ACTIVATE);
                mHttpClient.setParams(httpParameter);
            }

            // A new handler is installed on every call; it records the Location of a 301 or 302
            // and then lets the default handler follow the redirect.
            mHttpClient.setRedirectHandler(new DefaultRedirectHandler() {
                @Override
                public URI getLocationURI(HttpResponse response, HttpContext context)
                        throws org.apache.http.ProtocolException {
                    int status = response.getStatusLine().getStatusCode();
                    // Remember the target of 301 and 302 redirects;
                    // HTTP_TEMP_REDIRECT is not handled by this.
                    if (status == HttpStatus.SC_MOVED_PERMANENTLY ||
                            status == HttpStatus.SC_MOVED_TEMPORARILY) {
                        Header[] headers = response.getHeaders("Location");
                        Header header = headers[0];
                        mRedirectLocation = header.getValue();
                    }
                    return super.getLocationURI(response, context);
                }
            });

            // Clearing before the request means getRedirectLocation() only reports a redirect seen
            // during this execute().
            if (mRedirectLocation != null) {
                mRedirectLocation = null;
            }
            try {
                // Errors keep their type where callers can act on them, such as a host, SSL or
                // socket error, a timeout or another IOException. Protocol errors, runtime
                // exceptions and OutOfMemoryError are wrapped in EASClientException.
                r = mHttpClient.execute(mTarget, request);
            } catch(OutOfMemoryError e1) {
            	throw new EASClientException(e1);
            } catch (UnknownHostException e1) {
                throw e1;
            } catch (SSLHandshakeException e1) {
                // On a failed handshake TrustManagerFactory is given the Context before the
                // exception is passed on.
                TrustManagerFactory.internalInstallCertChain(mContext);
                throw e1;
            } catch (SSLException e1) {
                throw e1;
            } catch (SocketException e1) {
                throw e1;
            } catch (SocketTimeoutException e1) {
                throw e1;
            } catch (InterruptedIOException e1) {
                throw e1;
            } catch (ClientProtocolException e1) {
                throw (new EASClientException(e1));
            } catch (IOException e1) {
                throw e1;
            } catch (RuntimeException e1) {
                throw (new EASClientException(e1));
            }
        } else {
            // Send the request through HttpsURLConnection.
            URL u;
            try {
                // The request URI is appended to mTarget's string; a URL that cannot be parsed is
                // wrapped in EASClientException.
                u = new URL(mTarget.toString() + request.getURI().toString());
            } catch (MalformedURLException e1) {
                throw (new EASClientException(e1));
            }
            try{
                // The connection is kept in a field rather than a local so abort() can reach it.
                mHttpsConnection = (HttpsURLConnection) u.openConnection();
            }catch(UnknownHostException ex){
                throw ex;
            }catch(SSLException ex){
                throw ex;
            }catch(SocketException ex){
                throw ex;
            }catch(SocketTimeoutException ex){
                throw ex;
            }catch(InterruptedIOException ex){
                throw ex;
            }catch(IOException ex){
                throw ex;
            }
            
            if (null == mHttpsConnection) {
                throw (new EASClientException("Http connection failure."));
            }
            // Send as POST.
            try {
                mHttpsConnection.setRequestMethod("POST");
            } catch (ProtocolException e1) {
                throw (new EASClientException(e1));
            }
            // Every request on this path is a POST with output enabled, and all request headers
            // are copied across as-is.
            mHttpsConnection.setDoOutput(true);
            mHttpsConnection.setDoInput(true);
            // Build properties for http header.
            Header[] h = request.getAllHeaders();
            int len = h.length;
            for (int i = 0; i < len; ++i) {
                mHttpsConnection.addRequestProperty(h[i].getName(), h[i].getValue());
            }

            // Write the entity data directly without chunking.
            e = request.getEntity();
            // A body is written only when its length is known and positive; otherwise an explicit
            // zero Content-Length is added.
            if (null != e && e.getContentLength() > 0) {
                OutputStream out;
                try {
                    out = mHttpsConnection.getOutputStream();
                    e.writeTo(out);
                    out.flush();
                    out.close();
                } catch(UnknownHostException ex){
                    throw ex;
                }catch(SSLException ex){
                    throw ex;
                }catch(SocketException ex){
                    throw ex;
                } catch (IOException e1) {
                    throw ( new EASClientException(e1));
                }
            } else {
                // Write failures other than host, SSL and socket errors are wrapped in
                // EASClientException.
                mHttpsConnection.addRequestProperty("Content-Length", "0");
            }

            // This is the earliest that a network error can surface. We
            // retrieve an object (either conn.getContent() or
            // conn.getHeaderField()) and catch and check any exceptions. If
            // this is try with an illegal alias on connection setup shows:
            //
            // java.net.UnknownHostException with "Unable to resolve host" error
            //
            final String rev = mHttpsConnection.getHeaderField(0);
            // Reading field 0 makes the connection send the request; an empty status line is
            // reported as an unresolved host.
            if (null == rev || rev.length() == 0) {
                throw (new UnknownHostException("Host is unresolved: " + mTarget.toString()));
            }

            // Manufacture return HttpResponse from HttpsURLConnection data elements
            final String grc[] = rev.split(" ", 3);
            int rc;
            // The status line is parsed as in discovery, but a non-numeric code here throws
            // NumberFormatException, not EASClientException.
            r = new BasicHttpResponse(new BasicStatusLine(HttpVersion.HTTP_1_1, Integer.parseInt(grc[1]), grc[2]));
            rc = 1;
            // walk the HttpResponse headers, here from HttpsUrlConnection's header tables
            while (true) {
                // Here the loop stops at the first null key, which differs from discovery, where
                // it stops at a null value; setHeader keeps only the last value of a repeated
                // name.
                String key = mHttpsConnection.getHeaderFieldKey(rc);
                String prop = mHttpsConnection.getHeaderField(rc);
                if (null == key) {
                    // read to end of headers
                    break;
                }
                r.setHeader(key, prop);
                ++rc;
            }
            rc = r.getStatusLine().getStatusCode();
            // The switch has only a default case, so every status code gets the same entity
            // handling.
            switch (rc) {
                default:
                    // If there is a reply, put it to the entity buffer so that
                    // the EAS parser can do the read.
                    int length = mHttpsConnection.getContentLength();
                    // A length of -1 (unknown) still builds an entity, and only a zero length
                    // skips it.
                    if (0 != length) {
                        try {
                            // HttpURLConnection throws FileNotFoundException from getInputStream
                            // for some error statuses; the response is then returned without an
                            // entity so the caller can still read the status.
                            e = new InputStreamEntity(mHttpsConnection.getInputStream(), length);
                            r.setEntity(e);
                        } catch (FileNotFoundException ex) {
                            // keep going to evaluate the response to
                            // EAS level
                        } catch (IOException ex) {
                        }
                    }
                    break;
            }
        }
        return r;
    }

    /**
     * On the Apache path the request aborts itself; otherwise the most recent HttpsURLConnection
     * is disconnected, which may belong to a different request if calls overlap.
     */
    public void abort(EASRequest request) {
        if (mHttpClient != null) {
            request.abort();
        } else if (mHttpsConnection != null) {
            mHttpsConnection.disconnect();
        }
    }

    /**
     * Make up device type string which is used in http request.
     * @param deviceType Original device type string.
     * @return Device type string which accords to the specification.
     */
    private String makeupDeviceType(String deviceType) {
        // A missing device type defaults to "Android".
        if (deviceType == null) {
            // Set default device string.
            deviceType = "Android";
        }
        // Remove spaces and dashes.
        deviceType = deviceType.replaceAll(" |-", "");
        // Spaces and dashes are stripped, for example "My Device-X" becomes "MyDeviceX".
        return deviceType;
    }

    /**
     * Make up device id string which is used in http request.
     * @param deviceId Original device id string.
     * @return Device id string which accords to the specification.
     */
    private String makeupDeviceId(String deviceId) {
        // With no stored id, the telephony device id is used if a Context is available.
        if (deviceId == null && mContext != null) {
            final TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = tm.getDeviceId();
        }

        // If phone id is null or empty, set some default value.
        if (deviceId == null || deviceId.length() == 0) {
            // A null or empty id is replaced by a fixed fallback string.
            deviceId = "000000000000000";
        }
        // Remove any odd characters.
        deviceId = deviceId.replaceAll("[^A-Za-z0-9]", "");
        // A device id should not exceed 16 chars.
        if (deviceId.length() > 16) {
            // Non-alphanumeric characters are removed and the id is cut to 16 characters, for
            // example "ab-12:cd" becomes "ab12cd".
            return deviceId.substring(0, 16);
        }
        return deviceId;
    }

    /**  make up user agent string which is used in http header for accessing EAS
     */
    private String makeupUserAgent(String deviceType, String version) {
        // The result is "EASClient/" followed by the application version, for example
        // "EASClient/1.0" with the default; the deviceType argument is not used.
        StringBuilder buffer = new StringBuilder();

        buffer.append("EASClient/");

        // Level of this imitation EAS client.
        buffer.append(version);

        return buffer.toString();
    }

    /**
     * Squashes the {@code user}, {@code domain} and {@code password} into Authorization header format.
     *
     * @param domain     DOMAIN*
     * @param user       USER
     * @param password   PASS
     * @return      Base64 encoding of {@code $domain\\$user:$pass}.
     */
    private String makeupUserCredentials(String domain, String user, String password) {
        if (null != domain) {
            return new String(
                    Base64.encodeBase64(
                            new String(domain + "\\" + user + ":" + password).getBytes()));
        } else if ((null != user) && (null != password)) {
            // With no domain, both user and password must be present, and the encoded text is
            // "u:p".
            return new String(
                    Base64.encodeBase64(
                            new String(user + ":" + password).getBytes()));
        }
        // A null result leaves mUserCredentials null for requests that read it.
        return null;
    }

    private static void allowAllSSLCertificates() {
        HostnameVerifier hostnameVerifier = new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return true;
            }
        };
        SSLContext context = null;

        if (null == trustManagers) {
            trustManagers = new TrustManager[] {new _FakeX509TrustManager()};
        }

        try {
            context = SSLContext.getInstance("TLS");
            context.init(null, trustManagers, new SecureRandom());
        } catch (NoSuchAlgorithmException ex) {
            log.info("allowAllSSL: " + ex.toString());
        } catch (KeyManagementException ex) {
            log.info("allowAllSSL: " + ex.toString());
        }

        HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    /**
     * A trust manager that accepts every certificate. Not secure.
     */
    public static class _FakeX509TrustManager implements javax.net.ssl.X509TrustManager {
        protected static final Log log = AndLogFactory.getLog(_FakeX509TrustManager.class);

        public _FakeX509TrustManager() {
            super();
        }

        private static final java.security.cert.X509Certificate[] _AcceptedIssuers =
            new java.security.cert.X509Certificate[] {};

        public boolean isClientTrusted(final javax.security.cert.X509Certificate[] chain) {
            return true;
        }

        public boolean isServerTrusted(final javax.security.cert.X509Certificate[] chain) {
            return true;
        }

        public void checkClientTrusted(final javax.security.cert.X509Certificate[] chain, final String authType)
            throws javax.security.cert.CertificateException {
        }

        public void checkServerTrusted(final javax.security.cert.X509Certificate[] chain, final String authType)
            throws javax.security.cert.CertificateException {
        }

        @Override
        public void checkClientTrusted(final java.security.cert.X509Certificate[] chain, final String authType)
            throws java.security.cert.CertificateException {
        }

        @Override
        public void checkServerTrusted(final java.security.cert.X509Certificate[] chain, final String authType)
            throws java.security.cert.CertificateException {
        }

        @Override
        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
            return _AcceptedIssuers;
        }
    }

    /**
     * Returns the 301 or 302 Location recorded during the latest Apache-path execute(), or null if
     * no such redirect was followed; the HttpsURLConnection path never sets it.
     */
    public String getRedirectLocation() {
        return mRedirectLocation;
    }
}
