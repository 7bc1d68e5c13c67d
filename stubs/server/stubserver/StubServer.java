/*
 * Stand-in backend. The app's own servers (https://*.travelportal.example), the Google web
 * services it calls (maps.googleapis.com) and the providers' sign-in pages can't be had here, so
 * this small in-process server answers them. The app's code stays as it is: its URLs reach this
 * server through the JVM's proxy and trust settings (a CONNECT proxy on 127.0.0.1 in front of an
 * HTTPS server whose certificate names those hosts), so its headers, tokens and bodies arrive as
 * from a phone. Every answer is computed from the request, the server's state and the data files
 * in stubs/data.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    /** The hosts the certificate names; the app's own hosts are any *.travelportal.example. */
    static final String[] HOSTS = {"*.travelportal.example", "maps.googleapis.com", "devapi.olacabs.com",
            "login.uber.com", "www.travel.example", "api.uber.com"};
    static final String OWN_HOST = ".travelportal.example";
    private static final char[] PASSWORD = "stubserver".toCharArray();

    private static StubServer instance;

    private final Map<String, Endpoint> routes = new LinkedHashMap<>();
    private final Map<Class<?>, Module> modules = new LinkedHashMap<>();
    private final List<Call> calls = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean reachable = true;

    private StubServer() {
    }

    /** Starts the server once per JVM (class loader) and points the JVM's proxy and trust settings at it. */
    public static synchronized StubServer start() {
        if (instance == null) {
            StubServer server = new StubServer();
            try {
                server.listen();
            } catch (Exception e) {
                throw new IllegalStateException("stand-in backend failed to start", e);
            }
            instance = server;
        }
        return instance;
    }

    public static synchronized StubServer get() {
        return start();
    }

    /** When false, every connection is dropped unanswered, as when the phone has no network. */
    public void setReachable(boolean reachable) {
        this.reachable = reachable;
    }

    /** Forgets every call and all state: each module is created afresh from the data files. */
    public synchronized void reset() {
        reachable = true;
        routes.clear();
        modules.clear();
        calls.clear();
        for (Supplier<Module> supplier : Modules.ALL) {
            Module module = supplier.get();
            modules.put(module.getClass(), module);
        }
        for (Module module : modules.values()) {
            module.register(this);
        }
    }

    /** The running instance of a module, to read or set its state. */
    public synchronized <T extends Module> T module(Class<T> type) {
        return type.cast(modules.get(type));
    }

    /** An endpoint on the app's own hosts. path ending in "*" matches by prefix; method "*" any. */
    public synchronized void on(String method, String path, Endpoint endpoint) {
        on(method, OWN_HOST, path, endpoint);
    }

    /** An endpoint on a host ("maps.googleapis.com"), or on every host ending in a suffix (".travelportal.example"). */
    public synchronized void on(String method, String host, String path, Endpoint endpoint) {
        routes.put(method + " " + host + " " + path, endpoint);
    }

    /** Every call received since the last reset, oldest first. */
    public List<Call> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    /** The last call whose path starts with the given one, or null. */
    public Call lastCall(String pathPrefix) {
        List<Call> all = calls();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).path.startsWith(pathPrefix)) {
                return all.get(i);
            }
        }
        return null;
    }

    /** A file of stubs/data, as text. */
    public static String data(String name) {
        try {
            return new String(Files.readAllBytes(new File(stubsDir(), "data/" + name).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("missing stubs/data/" + name, e);
        }
    }

    static File stubsDir() {
        File dir = new File(System.getProperty("user.dir"));
        while (dir != null && !new File(dir, "stubs/data").isDirectory()) {
            dir = dir.getParentFile();
        }
        if (dir == null) {
            throw new IllegalStateException("stubs/ not found above " + System.getProperty("user.dir"));
        }
        return new File(dir, "stubs");
    }

    private synchronized Endpoint find(String method, String host, String path) {
        Endpoint best = null;
        int bestLength = -1;
        for (Map.Entry<String, Endpoint> route : routes.entrySet()) {
            String[] key = route.getKey().split(" ", 3);
            boolean methodMatches = key[0].equals("*") || key[0].equalsIgnoreCase(method);
            boolean hostMatches = key[1].startsWith(".") ? host.endsWith(key[1]) : host.equalsIgnoreCase(key[1]);
            String pattern = key[2];
            boolean pathMatches = pattern.endsWith("*") ? path.startsWith(pattern.substring(0, pattern.length() - 1)) : path.equals(pattern);
            if (methodMatches && hostMatches && pathMatches && pattern.length() > bestLength) {
                best = route.getValue();
                bestLength = pattern.length();
            }
        }
        return best;
    }

    private void serve(HttpExchange exchange, boolean https) throws IOException {
        if (!reachable) {
            exchange.close();
            return;
        }
        try {
            URI uri = exchange.getRequestURI();
            String host = exchange.getRequestHeaders().getFirst("Host");
            if (host == null) {
                host = uri.getHost();
            }
            host = host.replaceFirst(":\\d+$", "");
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            Call call = new Call(exchange.getRequestMethod(), host, uri.getRawPath(), uri.getRawQuery(),
                    exchange.getRequestHeaders(), body);
            calls.add(call);
            Endpoint endpoint = find(call.method, host, call.path);
            Reply reply;
            if (endpoint == null) {
                reply = Reply.text(404, "no stand-in endpoint for " + call);
            } else {
                try {
                    reply = endpoint.handle(call);
                } catch (Exception e) {
                    e.printStackTrace();
                    reply = Reply.text(500, String.valueOf(e));
                }
            }
            if (Boolean.getBoolean("stubserver.log")) {
                System.out.println("[stub] " + call + " -> " + reply.status);
            }
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            for (Map.Entry<String, String> h : reply.headers.entrySet()) {
                exchange.getResponseHeaders().set(h.getKey(), h.getValue());
            }
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            if (reply.body.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply.body);
                }
            }
        } finally {
            exchange.close();
        }
    }

    private void listen() throws Exception {
        SSLContext tls = tlsContext();
        HttpsServer httpsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        httpsServer.createContext("/", exchange -> serve(exchange, true));
        httpsServer.setExecutor(Executors.newCachedThreadPool(daemon("stub-https")));
        httpsServer.start();

        // Plain http:// URLs come to this server in absolute form, as to any proxy.
        HttpServer httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        httpServer.createContext("/", exchange -> serve(exchange, false));
        httpServer.setExecutor(Executors.newCachedThreadPool(daemon("stub-http")));
        httpServer.start();

        int proxyPort = startConnectProxy(httpsServer.getAddress().getPort());
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxyPort));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(httpServer.getAddress().getPort()));
        System.setProperty("http.nonProxyHosts", "");
        System.setProperty("javax.net.ssl.trustStore", keyStoreFile().getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        reset();
    }

    /** Answers "CONNECT host:443" and then pipes bytes both ways to the HTTPS server. */
    private static int startConnectProxy(int httpsPort) throws IOException {
        ServerSocket proxy = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket client = proxy.accept();
                    Thread t = new Thread(() -> tunnel(client, httpsPort), "stub-proxy");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "stub-proxy-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return proxy.getLocalPort();
    }

    private static void tunnel(Socket client, int httpsPort) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            StringBuilder head = new StringBuilder();
            int b;
            while ((b = in.read()) != -1) {
                head.append((char) b);
                if (head.length() >= 4 && head.substring(head.length() - 4).equals("\r\n\r\n")) {
                    break;
                }
            }
            if (!head.toString().startsWith("CONNECT ")) {
                c.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            try (Socket server = new Socket("127.0.0.1", httpsPort)) {
                c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                c.getOutputStream().flush();
                Thread up = new Thread(() -> pipe(c, server), "stub-proxy-up");
                up.setDaemon(true);
                up.start();
                pipe(server, c);
                up.join(1000);
            }
        } catch (IOException | InterruptedException ignored) {
            // the client went away
        }
    }

    private static void pipe(Socket from, Socket to) {
        byte[] buffer = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException ignored) {
            // one side closed
        }
    }

    private static SSLContext tlsContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile())) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keyStore, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** A key pair for the stand-in hosts, made once with the JDK's keytool under target/. */
    private static synchronized File keyStoreFile() throws IOException {
        File file = new File(stubsDir().getParentFile(), "target/stubserver/stub.p12");
        if (file.isFile()) {
            return file;
        }
        file.getParentFile().mkdirs();
        StringBuilder san = new StringBuilder("SAN=");
        for (String host : HOSTS) {
            san.append(san.length() > 4 ? "," : "").append("dns:").append(host);
        }
        File tmp = new File(file.getPath() + ".tmp");
        tmp.delete();
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=stub", "-ext", san.toString(), "-storetype", "PKCS12",
                "-keystore", tmp.getPath(), "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                .redirectErrorStream(true).start();
        try {
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed: " + out);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        if (!tmp.renameTo(file) && !file.isFile()) {
            throw new IOException("could not write " + file);
        }
        return file;
    }

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }
}
