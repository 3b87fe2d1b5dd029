/*
 * Stand-in for the vendor's API server (every https://api.*.example URL of the app is one API).
 * Pure JDK (com.sun.net.httpserver) plus Gson, on 127.0.0.1 only, free ports:
 *  - an HTTP server answering the API (Api) from an in-memory Store seeded from seed.json;
 *  - an HTTPS server serving the firmware file (firmware/<file> beside this source, a test
 *    resource) that GET /device/firmware points to, since the app downloads it with
 *    HttpsURLConnection.
 * TLS, kept simple: on first start the key pair and a self-signed certificate (CN=localhost,
 * SAN ip:127.0.0.1 and dns:localhost) are made by the JDK's own keytool (java.home/bin/keytool,
 * run with ProcessBuilder) into stub-server.p12 in the build's target directory (the temp
 * directory when not run from a build tree), password "changeit", alias "stub"; later starts
 * reuse it. start() makes this JVM trust that one certificate for HttpsURLConnection
 * (HttpsURLConnection.setDefaultSSLSocketFactory with a TrustManager holding only it); stop()
 * puts the previous factory back.
 *
 * Use: StubServer server = StubServer.start();  ... server.store() ...  server.stop();
 * start() sets the JVM property ralretec.api.url to baseUrl(), which the app's OkHttp client
 * sends every request to; stop() clears it. By hand: run main(), which prints the base URL.
 */
package com.ralretec.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class StubServer {

    /** The JVM property the app's OkHttp client reads. */
    public static final String API_URL_PROPERTY = "ralretec.api.url";

    private static final String ALIAS = "stub";
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final Store store;
    private final HttpServer http;
    private final HttpsServer https;
    private final ExecutorService pool;
    private final SSLSocketFactory previousFactory;

    private StubServer() throws Exception {
        store = Store.fromSeed();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });

        KeyStore keys = keyStore();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);

        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry(ALIAS, keys.getCertificate(ALIAS));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, tmf.getTrustManagers(), null);

        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/", new Api(this, store));
        http.setExecutor(pool);
        https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        https.createContext("/firmware/", this::firmwareFile);
        https.setExecutor(pool);
        http.start();
        https.start();

        previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());
        System.setProperty(API_URL_PROPERTY, baseUrl());
    }

    /** Seeds the store, starts both servers, points the app at them and trusts the certificate. */
    public static StubServer start() {
        try {
            return new StubServer();
        } catch (Exception e) {
            throw new IllegalStateException("The server stand-in did not start", e);
        }
    }

    /** The HTTP base, e.g. http://127.0.0.1:PORT (no trailing slash). */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** The HTTPS base the firmware file is served from. */
    public String tlsBaseUrl() {
        return "https://127.0.0.1:" + https.getAddress().getPort();
    }

    public Store store() {
        return store;
    }

    public void stop() {
        System.clearProperty(API_URL_PROPERTY);
        HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory);
        http.stop(0);
        https.stop(0);
        pool.shutdownNow();
    }

    private void firmwareFile(HttpExchange ex) throws IOException {
        try {
            String name = ex.getRequestURI().getPath().substring("/firmware/".length());
            InputStream in = name.matches("[A-Za-z0-9._-]+") && ex.getRequestMethod().equals("GET")
                    ? StubServer.class.getResourceAsStream("/firmware/" + name) : null;
            if (in == null) {
                byte[] msg = ("{\"message\":\"No such firmware file: " + name + "\"}").getBytes("UTF-8");
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                ex.sendResponseHeaders(404, msg.length);
                ex.getResponseBody().write(msg);
                return;
            }
            byte[] bytes;
            try (InputStream is = in) {
                bytes = is.readAllBytes();
            }
            ex.getResponseHeaders().set("Content-Type", "application/zip");
            ex.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        } finally {
            ex.close();
        }
    }

    /** Loads stub-server.p12, making it with keytool first when it is absent. */
    private static synchronized KeyStore keyStore() throws Exception {
        File file = new File(targetDir(), "stub-server.p12");
        if (!file.exists()) {
            // Made under a fresh name and moved in place, so no one reads a half-written file.
            File tmp = new File(file.getParentFile(), "stub-server-" + ProcessHandle.current().pid() + "-" + System.nanoTime() + ".p12");
            Process p = new ProcessBuilder(
                    new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1,dns:localhost",
                    "-storetype", "PKCS12", "-keystore", tmp.getPath(),
                    "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD), "-noprompt")
                    .redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes());
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed: " + out);
            }
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            ks.load(in, PASSWORD);
        }
        return ks;
    }

    /** target/ when the classes run from target/test-classes, else the temp directory. */
    private static File targetDir() {
        try {
            File classes = new File(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (classes.isDirectory() && classes.getParentFile() != null && classes.getParentFile().getName().equals("target")) {
                return classes.getParentFile();
            }
        } catch (Exception ignored) {
            // fall back below
        }
        return new File(System.getProperty("java.io.tmpdir"));
    }

    /** Starts the stand-in by hand; it runs until the process is stopped (Ctrl+C). */
    public static void main(String[] args) throws InterruptedException {
        StubServer server = start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Server stand-in: " + server.baseUrl()
                + " (firmware over " + server.tlsBaseUrl() + "; set -D" + API_URL_PROPERTY + "=" + server.baseUrl() + ")");
        Thread.currentThread().join();
    }
}
