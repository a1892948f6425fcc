// Stand-in for Dropbox's API servers (api.dropboxapi.com and content.dropboxapi.com), which can't be
// reached here. It is for tests and runs, not app code: it runs on this machine (loopback only) and
// answers just the two calls the app makes through the Dropbox SDK, users/get_current_account and
// files/upload, for the accounts added by token, and keeps the uploaded bytes per account.
//
// The SDK always calls https://<host>/2/... on port 443, with the host taken from the app's
// "dropbox.host" system property (see DropboxClientHolder). So the server speaks HTTPS with the
// certificate in localhost.p12 (CN and DNS name "localhost"), and it is reached through a CONNECT
// tunnel on a free port (proxySelector()), which needs no privileged port. The SDK trusts only its
// own roots, read from com/dropbox/core/trusted-certs.raw: the copy next to this file, on the test
// class path ahead of the SDK's, holds this certificate instead.
package dropboxstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Keeps accounts and uploads only in memory, accepts only tokens given to addAccount, and serves
 * two routes on loopback. Every HTTPS connection arrives through the CONNECT tunnel, which shares
 * one cached thread pool with the HTTPS server until stop.
 */
public final class DropboxServer {
    /** The host name the app is pointed at; the certificate is for it. */
    public static final String HOST = "localhost";

    private final Map<String, String[]> accounts = new ConcurrentHashMap<>();
    private final Map<String, Map<String, byte[]>> files = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final HttpsServer https;
    private final ServerSocket tunnel;

    private DropboxServer() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/2/users/get_current_account", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                readAll(exchange.getRequestBody());
                String[] account = accountOf(exchange);
                if (account != null) {
                    answer(exchange, 200, accountJson(account));
                }
            }
        });
        https.createContext("/2/files/upload", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] data = readAll(exchange.getRequestBody());
                final String[] account = accountOf(exchange);
                if (account == null) {
                    return;
                }
                // Only the path is read from Dropbox-API-Arg, and mode, autorename and the other
                // upload arguments are ignored. An upload to an existing path replaces it, whereas
                // Dropbox's default add mode without autorename answers with a path conflict.
                Matcher m = Pattern.compile("\"path\"\\s*:\\s*\"([^\"]*)\"")
                        .matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Dropbox-API-Arg")));
                if (!m.find()) {
                    answer(exchange, 400, "\"missing path\"");
                    return;
                }
                String path = m.group(1);
                answer(exchange, 200, fileJson(path, data.length));
                // Paths are kept exactly as sent, so "/A.txt" and "/a.txt" are two entries, unlike
                // Dropbox, whose paths are case-insensitive.
                files.computeIfAbsent(account[1], k -> new ConcurrentHashMap<String, byte[]>()).put(path, data);
            }
        });
        https.setExecutor(executor);
        https.start();
        tunnel = new ServerSocket(0, 50, loopback);
        executor.execute(new Runnable() {
            public void run() {
                acceptTunnels();
            }
        });
    }

    /** Starts the server on free loopback ports. */
    public static DropboxServer start() throws Exception {
        return new DropboxServer();
    }

    /** Adds an account that the access token opens. */
    public void addAccount(String token, String displayName, String email) {
        accounts.put(token, new String[]{displayName, email});
    }

    /** The files uploaded into the account with this email, by their Dropbox path ("/name" in the app folder). */
    public Map<String, byte[]> files(String email) {
        return Collections.unmodifiableMap(files.getOrDefault(email, Collections.<String, byte[]>emptyMap()));
    }

    /** Sends every connection through this server's tunnel (set it as the default before the client is made). */
    public ProxySelector proxySelector() {
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, tunnel.getLocalSocketAddress());
        return new ProxySelector() {
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(proxy);
            }

            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        };
    }

    public void stop() {
        https.stop(0);
        try {
            tunnel.close();
        } catch (IOException ignored) {
        }
        executor.shutdownNow();
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = "dropboxstub".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream in = DropboxServer.class.getResourceAsStream("localhost.p12");
        try {
            keyStore.load(in, password);
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** The account of the request's bearer token, or null after answering 401 as Dropbox does. */
    private String[] accountOf(HttpExchange exchange) throws IOException {
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String[] account = auth.startsWith("Bearer ") ? accounts.get(auth.substring(7)) : null;
        if (account == null) {
            answer(exchange, 401, "{\"error_summary\": \"invalid_access_token/\", \"error\": {\".tag\": \"invalid_access_token\"}}");
        }
        return account;
    }

    private static String accountJson(String[] account) {
        String name = quote(account[0]);
        return "{\"account_id\": \"dbid:" + String.format("%035d", Math.abs((long) account[1].hashCode())) + "\","
                + " \"name\": {\"given_name\": " + name + ", \"surname\": \"\", \"familiar_name\": " + name + ","
                + " \"display_name\": " + name + ", \"abbreviated_name\": " + name + "},"
                + " \"email\": " + quote(account[1]) + ", \"email_verified\": true, \"disabled\": false,"
                + " \"locale\": \"en\", \"referral_link\": \"https://" + HOST + "/referrals\", \"is_paired\": false,"
                + " \"account_type\": {\".tag\": \"basic\"},"
                + " \"root_info\": {\".tag\": \"user\", \"root_namespace_id\": \"1\", \"home_namespace_id\": \"1\"}}";
    }

    private static String fileJson(String path, int size) {
        // The times and the rev are fixed, so every upload reports the same ones, unlike Dropbox,
        // which reports the real times and gives each revision its own rev.
        String time = "\"2020-01-01T00:00:00Z\"";
        return "{\".tag\": \"file\", \"name\": " + quote(path.substring(path.lastIndexOf('/') + 1)) + ","
                + " \"id\": \"id:" + Math.abs(path.hashCode()) + "\", \"client_modified\": " + time + ","
                + " \"server_modified\": " + time + ", \"rev\": \"0123456789abcdef\", \"size\": " + size + ","
                + " \"path_lower\": " + quote(path.toLowerCase()) + ", \"path_display\": " + quote(path) + "}";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** Answers each CONNECT with 200 and then joins the connection to the HTTPS server. */
    private void acceptTunnels() {
        while (true) {
            final Socket client;
            try {
                client = tunnel.accept();
            } catch (IOException e) {
                return;
            }
            executor.execute(new Runnable() {
                public void run() {
                    try {
                        InputStream in = client.getInputStream();
                        int last = 0;
                        int c;
                        // Skips the CONNECT request up to its blank line.
                        while ((c = in.read()) >= 0 && !(c == '\n' && last == '\n')) {
                            if (c != '\r') {
                                last = c;
                            }
                        }
                        // Whatever host and port the CONNECT request names, the tunnel always
                        // connects to this HTTPS server, so every proxied request reaches these
                        // handlers.
                        final Socket server = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort());
                        client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                        executor.execute(new Runnable() {
                            public void run() {
                                pipe(server, client);
                            }
                        });
                        pipe(client, server);
                    } catch (IOException e) {
                        closeQuietly(client);
                    }
                }
            });
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
        } finally {
            closeQuietly(from);
            closeQuietly(to);
        }
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
