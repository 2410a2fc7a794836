// A stand-in for the app's API server https://api.example, which can't be had. It builds the JSON
// answers from the data files in its data dir, zips a pet's frame folders on request and serves
// the files, over HTTP and HTTPS (a keytool key for api.example). JDK only.
// Run alone: java stubs/java/com/lansarex/stub/ApiStub.java [port] [dataDir]
package com.lansarex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Reached through the JVM proxy properties: its port takes GET http://api.example/... and CONNECT
 * api.example:443 (tunnelled to its HTTPS server), both with Host: api.example; every URL in an
 * answer is built from that Host header.
 */
public class ApiStub implements HttpHandler {

    private static final String JSON = "application/json; charset=utf-8";
    /** The password of the keystore that holds the key and certificate for api.example. */
    public static final String PASSWORD = "apistub";
    private static File keystore;

    private final File dataDir;
    private final int wantedPort;
    private HttpServer server;
    private HttpsServer https;
    private ServerSocket proxy;
    private ExecutorService executor;

    public ApiStub(File dataDir, int port) {
        this.dataDir = dataDir;
        this.wantedPort = port;
    }

    public ApiStub start() throws Exception {
        executor = Executors.newCachedThreadPool();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        for (HttpServer s : new HttpServer[]{server, https}) {
            s.createContext("/", this);
            s.setExecutor(executor);
            s.start();
        }
        proxy = new ServerSocket(wantedPort, 50, InetAddress.getByName("127.0.0.1"));
        executor.execute(() -> {
            while (!proxy.isClosed()) {
                try {
                    Socket client = proxy.accept();
                    executor.execute(() -> forward(client));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        return this;
    }

    /** The proxy port. */
    public int port() {
        return proxy.getLocalPort();
    }

    public void stop() {
        try {
            proxy.close();
        } catch (IOException e) {
            // already closed
        }
        server.stop(0);
        https.stop(0);
        executor.shutdownNow();
    }

    /**
     * The PKCS12 keystore (password PASSWORD) with a self-signed key for api.example, made once by
     * keytool; clients trust it as their trust store.
     */
    public static synchronized File keystore() throws Exception {
        if (keystore == null) {
            File dir = Files.createTempDirectory("apistub").toFile();
            File ks = new File(dir, "api.example.p12");
            Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", "api.example", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=api.example", "-ext", "SAN=dns:api.example", "-storetype", "PKCS12",
                    "-keystore", ks.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            keystore = ks;
        }
        return keystore;
    }

    private static SSLContext tls() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore())) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** One proxy connection: CONNECT goes to the HTTPS server, anything else to the HTTP server. */
    private void forward(Socket client) {
        try {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            for (int ended = 0; ended < 4; ) { // up to the blank line after the headers
                int c = in.read();
                if (c < 0) {
                    client.close();
                    return;
                }
                head.write(c);
                ended = c == "\r\n\r\n".charAt(ended) ? ended + 1 : c == '\r' ? 1 : 0;
            }
            byte[] b = head.toByteArray();
            boolean connect = new String(b, StandardCharsets.ISO_8859_1).startsWith("CONNECT ");
            Socket target = new Socket("127.0.0.1", (connect ? https : server).getAddress().getPort());
            if (connect) {
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            } else {
                target.getOutputStream().write(b);
            }
            executor.execute(() -> copy(target, client));
            copy(client, target);
        } catch (IOException e) {
            close(client);
        }
    }

    /** Copies until either side ends, then closes both. */
    private static void copy(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException e) {
            // the other side closed
        } finally {
            close(from);
            close(to);
        }
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dir = new File(args.length > 1 ? args[1] : "stubs/data");
        ApiStub stub = new ApiStub(dir, port).start();
        System.out.println("ApiStub listening on 127.0.0.1:" + stub.port() + " (data " + dir + ", keystore " + keystore() + ")");
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String path = uri.getPath();
            Map<String, String> query = query(uri.getQuery());
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "127.0.0.1:" + port());
            if (path.equals("/api/Home/banner")) {
                StringBuilder sb = new StringBuilder();
                for (File pet : list(new File(dataDir, "pets"))) {
                    if ("true".equals(props(new File(pet, "pet.properties")).getProperty("banner"))) {
                        sb.append(sb.length() > 0 ? "," : "").append(item(base, pet.getName()));
                    }
                }
                json(ex, "[" + sb + "]");
            } else if (path.equals("/api/Pet/getList")) {
                StringBuilder sb = new StringBuilder();
                for (File tab : list(new File(dataDir, "tabs"))) {
                    Properties p = props(tab);
                    StringBuilder pets = new StringBuilder();
                    for (String code : p.getProperty("pets", "").split(",")) {
                        if (!code.trim().isEmpty()) {
                            pets.append(pets.length() > 0 ? "," : "").append(item(base, code.trim()));
                        }
                    }
                    sb.append(sb.length() > 0 ? "," : "").append("{\"tabCode\":").append(str(p.getProperty("tabCode")))
                            .append(",\"name\":").append(str(p.getProperty("name"))).append(",\"pets\":[").append(pets).append("]}");
                }
                json(ex, "[" + sb + "]");
            } else if (path.equals("/api/Version/update")) {
                int newest = toInt(query.get("version"));
                for (File release : list(new File(dataDir, "release"))) {
                    newest = Math.max(newest, toInt(release.getName()));
                }
                if (newest > toInt(query.get("version"))) {
                    String dir = "release/" + newest + "/";
                    String text = new String(Files.readAllBytes(new File(dataDir, dir + "description.txt").toPath()), StandardCharsets.UTF_8);
                    json(ex, "{\"version\":" + newest + ",\"description\":" + str(text.trim())
                            + ",\"url\":" + str(base + "/files/" + dir + "app.apk") + ",\"isForce\":0}");
                } else {
                    json(ex, "null");
                }
            } else if (path.equals("/api/Common/help")) {
                String type = query.get("phoneType");
                boolean own = type != null && type.matches("\\w+") && new File(dataDir, "help/" + type + ".mp4").isFile();
                json(ex, "{\"video\":" + str(base + "/files/help/" + (own ? type : "0") + ".mp4") + "}");
            } else if (path.startsWith("/zip/") && path.substring(5).matches("\\w+")
                    && new File(dataDir, "pets/" + path.substring(5) + "/frames").isDirectory()) {
                send(ex, 200, "application/zip", zip(new File(dataDir, "pets/" + path.substring(5) + "/frames")));
            } else if (path.startsWith("/files/") && inData(new File(dataDir, path.substring(7)))) {
                send(ex, 200, type(path), Files.readAllBytes(new File(dataDir, path.substring(7)).toPath()));
            } else {
                send(ex, 404, "text/plain; charset=utf-8", "not found\n".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    /** One pet as the app's BannerItem reads it. */
    private String item(String base, String code) throws IOException {
        Properties p = props(new File(dataDir, "pets/" + code + "/pet.properties"));
        String files = base + "/files/pets/" + code + "/";
        return "{\"code\":" + str(code) + ",\"name\":" + str(p.getProperty("name", code))
                + ",\"cover\":" + str(files + "cover.png") + ",\"detail\":" + str(files + "detail.png")
                + ",\"zip\":" + str(base + "/zip/" + code) + "}";
    }

    /** The state folders at the top of the zip: "<state>/" then "<state>/<file>". */
    private static byte[] zip(File frames) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(bytes);
        for (File state : list(frames)) {
            out.putNextEntry(new ZipEntry(state.getName() + "/"));
            out.closeEntry();
            for (File f : list(state)) {
                out.putNextEntry(new ZipEntry(state.getName() + "/" + f.getName()));
                out.write(Files.readAllBytes(f.toPath()));
                out.closeEntry();
            }
        }
        out.close();
        return bytes.toByteArray();
    }

    /** A regular file inside dataDir, after resolving "..", links and the like. */
    private boolean inData(File f) throws IOException {
        String root = dataDir.getCanonicalPath() + File.separator;
        return f.getCanonicalPath().startsWith(root) && f.isFile();
    }

    private static File[] list(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    private static Properties props(File f) throws IOException {
        Properties p = new Properties();
        if (f.isFile()) {
            Reader r = new InputStreamReader(Files.newInputStream(f.toPath()), StandardCharsets.UTF_8);
            try {
                p.load(r);
            } finally {
                r.close();
            }
        }
        return p;
    }

    private static Map<String, String> query(String q) {
        Map<String, String> map = new HashMap<>();
        if (q != null) {
            for (String pair : q.split("&")) {
                int eq = pair.indexOf('=');
                map.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
            }
        }
        return map;
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** A JSON string literal, or null. */
    private static String str(String s) {
        if (s == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c == '\n') {
                sb.append("\\n");
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    private static String type(String path) {
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        if (ext.equals("png")) return "image/png";
        if (ext.equals("mp4")) return "video/mp4";
        if (ext.equals("apk")) return "application/vnd.android.package-archive";
        if (ext.equals("txt") || ext.equals("properties")) return "text/plain; charset=utf-8";
        return "application/octet-stream";
    }

    private static void json(HttpExchange ex, String data) throws IOException {
        send(ex, 200, JSON, ("{\"code\":200,\"data\":" + data + "}").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
