/*
 * Stand-in for an Exchange ActiveSync server (test support, not part of the app): a plain-HTTP
 * server (or HTTPS with a self-signed certificate, from startSsl()) on a loopback port that answers
 * the app's EAS requests (protocol 14.1, WBXML bodies read and written with the app's own
 * WbxmlHelper) from an in-memory mailbox seeded from a folder.
 *
 * Run: mvn -q test-compile exec:java -Dexec.mainClass=easserver.EasServer -Dexec.classpathScope=test -Dexec.args="8080"
 * Tests: EasServer server = EasServer.start(); ... server.host() ... server.store ... server.stop();
 */
package easserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.kxml2.kdom.Document;
import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

public final class EasServer {
    /** The one protocol version served, so that the app uses its one set of request forms. */
    public static final String VERSION = "14.1";
    /**
     * Unlike an Exchange server, whose MS-ASProtocolCommands list also names folder commands such
     * as FolderCreate, FolderDelete and FolderUpdate, this list leaves them out, and post answers
     * any such command with 501.
     */
    public static final String COMMANDS = "Sync,SendMail,SmartForward,SmartReply,FolderSync,MoveItems,GetItemEstimate,"
            + "MeetingResponse,Search,Settings,Ping,ItemOperations,Provision,ResolveRecipients,ValidateCert";
    public static final File DEFAULT_SEED = new File("stubs/easserver/seed");
    private static final char[] SSL_PASSWORD = "easserver".toCharArray();

    public final Store store;
    private final HttpServer http;
    private final ExecutorService threads = Executors.newCachedThreadPool();

    private EasServer(Store store, int port, boolean ssl) throws IOException {
        this.store = store;
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        if (ssl) {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()) {
                @Override
                public void configure(HttpsParameters params) {
                    params.setWantClientAuth(true);
                }
            });
            http = https;
        } else {
            http = HttpServer.create(address, 0);
        }
        http.createContext("/", this::handle);
        http.setExecutor(threads);
        http.start();
    }

    /** Starts on a free loopback port with the default seed. */
    public static EasServer start() throws IOException {
        return start(DEFAULT_SEED, 0);
    }

    public static EasServer start(File seed, int port) throws IOException {
        return new EasServer(new Store(seed), port, false);
    }

    /** Over SSL, with a self-signed certificate for 127.0.0.1 (ssl.p12 beside this file) that no device trusts. */
    public static EasServer startSsl() throws IOException {
        return new EasServer(new Store(DEFAULT_SEED), 0, true);
    }

    private static SSLContext sslContext() throws IOException {
        try (FileInputStream in = new FileInputStream(new File(DEFAULT_SEED.getParentFile(), "ssl.p12"))) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, SSL_PASSWORD);
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, SSL_PASSWORD);
            // a device's client certificate is taken as it is, and its subject kept (store.clientCertificate)
            TrustManager anyClient = new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String type) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String type) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), new TrustManager[] {anyClient}, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The account's server setting (host:port; SSL on only for startSsl()). */
    public String host() {
        return http.getAddress().getAddress().getHostAddress() + ":" + port();
    }

    public void stop() {
        store.closed = true;
        store.changed();
        http.stop(0);
        threads.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        EasServer server = start(args.length > 1 ? new File(args[1]) : DEFAULT_SEED, args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("EAS stand-in on " + server.host() + " (SSL off): " + server.store.email + " / user "
                + server.store.user + " / password " + server.store.password);
    }

    private void handle(HttpExchange x) throws IOException {
        if (x instanceof HttpsExchange) {
            try {
                store.clientCertificate = ((X509Certificate) ((HttpsExchange) x).getSSLSession().getPeerCertificates()[0])
                        .getSubjectX500Principal().getName();
            } catch (SSLPeerUnverifiedException none) {
                // the device sent no certificate
            }
        }
        try {
            String path = x.getRequestURI().getPath().toLowerCase();
            byte[] body = MailMime.readAll(x.getRequestBody());
            if (!authorized(x.getRequestHeaders().getFirst("Authorization"))) {
                x.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"ActiveSync stand-in\"");
                send(x, 401, null, null);
            } else if (store.forbidden) {
                send(x, 403, null, null);
            } else if (path.startsWith("/autodiscover/")) {
                String host = x.getRequestHeaders().getFirst("Host");
                send(x, 200, "text/xml", AccountCommands.autodiscover(store, new String(body, StandardCharsets.UTF_8),
                        host != null && host.contains(":") ? host : host() ).getBytes(StandardCharsets.UTF_8));
            } else if (x.getRequestMethod().equals("OPTIONS") && store.redirect != null) {
                x.getResponseHeaders().add("X-MS-Location", store.redirect);
                send(x, 451, null, null);
            } else if (x.getRequestMethod().equals("OPTIONS")) {
                x.getResponseHeaders().add("MS-Server-ActiveSync", VERSION);
                x.getResponseHeaders().add("MS-ASProtocolVersions", VERSION);
                x.getResponseHeaders().add("MS-ASProtocolCommands", COMMANDS);
                x.getResponseHeaders().add("Allow", "OPTIONS,POST");
                send(x, 200, null, null);
            } else if (x.getRequestMethod().equals("POST")) {
                post(x, body);
            } else {
                send(x, 405, null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(x, 500, null, null);
        }
    }

    private void post(HttpExchange x, byte[] body) throws Exception {
        Map<String, String> query = new HashMap<String, String>();
        String raw = x.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String command = query.get("Cmd");
        String version = x.getRequestHeaders().getFirst("MS-ASProtocolVersion");
        // 14.0 is accepted although it is not advertised. Any other version gets a bare 400,
        // including older ones that an Exchange server would take.
        if (command == null || query.get("DeviceId") == null || !(VERSION.equals(version) || "14.0".equals(version))) {
            send(x, 400, null, null);
            return;
        }
        Store.Device device = store.device(query.get("DeviceId"));
        String key = x.getRequestHeaders().getFirst("X-MS-PolicyKey");
        // A device that is not yet provisioned, that sends a stale policy key, or that is marked
        // for wipe always gets HTTP 449 here. For protocol 14.0 and later an Exchange server
        // reports these cases through a command Status in the body, such as 142, 144 or 140,
        // rather than with 449.
        if ((store.policyRequired || device.wipe) && !command.equals("Provision") && (device.wipe || key == null || !key.equals(device.policyKey))) {
            send(x, 449, null, null);
            return;
        }
        Element request = null;
        if (body.length > 0) {
            XmlPullParser parser = WbxmlHelper.createParser(false);
            parser.setInput(new ByteArrayInputStream(body), null);
            Document document = new Document();
            document.parse(parser);
            request = document.getRootElement();
        }
        Element response;
        switch (command) {
            case "FolderSync": response = SyncCommands.folderSync(store, device, request); break;
            case "Sync": response = SyncCommands.sync(store, device, request); break;
            case "GetItemEstimate": response = SyncCommands.getItemEstimate(store, device, request); break;
            case "Ping": response = SyncCommands.ping(store, device, request); break;
            case "Provision": response = AccountCommands.provision(store, device, request); break;
            case "Settings": response = AccountCommands.settings(store, device, request); break;
            case "ResolveRecipients": response = AccountCommands.resolveRecipients(store, request); break;
            case "ValidateCert": response = AccountCommands.validateCert(request); break;
            case "MoveItems": response = MailCommands.moveItems(store, request); break;
            case "MeetingResponse": response = MailCommands.meetingResponse(store, request); break;
            case "ItemOperations": response = MailCommands.itemOperations(store, request); break;
            case "Search": response = MailCommands.search(store, request); break;
            case "SendMail": case "SmartReply": case "SmartForward":
                response = MailCommands.send(store, request, Dom.bytes(Dom.child(request, "MIME")),
                        command.equals("SendMail") ? 0 : command.equals("SmartReply") ? 1 : 2);
                break;
            default:
                send(x, 501, null, null);
                return;
        }
        if (Boolean.getBoolean("easserver.log")) {
            System.err.println("EAS stand-in: " + command + " " + (response == null ? "(empty)" : response.getName()));
        }
        if (response == null) {
            send(x, 200, null, null);
            return;
        }
        Document document = new Document();
        document.addChild(org.kxml2.kdom.Node.ELEMENT, response);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XmlSerializer serializer = WbxmlHelper.createSerializer();
        serializer.setOutput(out, null);
        document.write(serializer);
        send(x, 200, "application/vnd.ms-sync.wbxml", out.toByteArray());
    }

    /** Basic credentials of the account: "user:password", "DOMAIN\\user:password" or the address as user. */
    private boolean authorized(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        String pair;
        try {
            pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return false;
        }
        int colon = pair.indexOf(':');
        if (colon < 0) {
            return false;
        }
        String user = pair.substring(0, colon).replaceFirst(".*\\\\", "");
        return (user.equalsIgnoreCase(store.user) || user.equalsIgnoreCase(store.email)) && pair.substring(colon + 1).equals(store.password);
    }

    private static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            x.getResponseHeaders().add("Content-Type", type);
        }
        x.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
        try (OutputStream out = x.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }
}
