package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in (for tests and local runs only) for the remote servers the app names, which can't be had here:
 * the map tile servers (avoin-karttakuva.maanmittauslaitos.fi and cache.kartverket.no on 443, tiles.example on 8088)
 * and the file servers (files.example, import.example on 443; plain HTTP on 80 too).
 * <ul>
 * <li>A file under {@code <root>/<host><path>} is served as it is (any method). A path that names a folder
 * serves {@code <folder>/<id>.gpx} for the form value {@code id} (query string or POST body), as the area
 * export server answers an area id.</li>
 * <li>Otherwise a path ending in {@code /<a>/<b>/<c>.png} (a tile, {z}/{x}/{y} or {z}/{y}/{x}) gets a plain
 * 256x256 PNG in the colour {@link #tileColor(int, int, int)}; anything else is 404.</li>
 * </ul>
 * The code's host names reach it through the JVM's hosts file ({@code -Djdk.net.hosts.file=stubs/stubserver/hosts});
 * it binds to the address that file gives {@code tiles.example}. Its self-signed certificate (host names as SANs, made
 * by keytool, see the pom) is the key store {@code -Djavax.net.ssl.trustStore} names, so clients trust it.
 * Start: {@link #start()} from a test, or {@code java -Djdk.net.hosts.file=.. -Djavax.net.ssl.trustStore=..
 * -cp target/classes stubserver.StubServer [root]}. Root: system property {@code stubserver.root}, default
 * {@code src/test/resources/stubserver}.
 */
public class StubServer {

    static final int[] HTTPS_PORTS = {443, 8088};
    static final int HTTP_PORT = 80;
    static final Pattern TILE = Pattern.compile("/(\\d+)/(\\d+)/(\\d+)\\.png$");

    private static boolean started;
    private static File root;

    public static void main(String[] args) throws Exception {
        if (args.length > 0) System.setProperty("stubserver.root", args[0]);
        start();
        System.out.println("StubServer serving " + root.getAbsolutePath() + " on " + address() + " ports 443, 8088, 80");
    }

    /** Starts the server once in this JVM; does nothing when it already runs here (or a bound port says so). */
    public static synchronized void start() throws Exception {
        if (started) return;
        System.setProperty("java.awt.headless", "true");
        root = new File(System.getProperty("stubserver.root", "src/test/resources/stubserver"));
        String storeFile = System.getProperty("javax.net.ssl.trustStore", "target/stubserver.p12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "stubserver").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(storeFile)) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext ssl;
        try {
            // under Robolectric, which makes Conscrypt the JVM's first provider: the JDK's TLS then fails, so Conscrypt
            ssl = SSLContext.getInstance("TLS", (Provider) Class.forName("org.conscrypt.Conscrypt").getMethod("newProvider").invoke(null));
        } catch (ClassNotFoundException e) {
            ssl = SSLContext.getInstance("TLS");
        }
        ssl.init(keys.getKeyManagers(), null, null);
        InetAddress address = address();
        try {
            for (int port : HTTPS_PORTS) {
                HttpsServer server = HttpsServer.create(new InetSocketAddress(address, port), 0);
                server.setHttpsConfigurator(new HttpsConfigurator(ssl));
                serve(server);
            }
            serve(HttpServer.create(new InetSocketAddress(address, HTTP_PORT), 0));
        } catch (BindException e) {
            // already serving: started by another class loader of this JVM (Robolectric) or from the command line
        }
        started = true;
    }

    static InetAddress address() {
        try {
            return InetAddress.getByName("tiles.example");
        } catch (IOException e) {
            return InetAddress.getLoopbackAddress();
        }
    }

    private static void serve(HttpServer server) {
        server.createContext("/", StubServer::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    static void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        File file = new File(root, host + path);
        if (file.isDirectory()) {
            String id = formValue(exchange, "id");
            file = new File(file, id + ".gpx");
        }
        byte[] body = null;
        Matcher tile = TILE.matcher(path);
        if (file.isFile()) {
            body = Files.readAllBytes(file.toPath());
        } else if (tile.find()) {
            body = tile(tileColor(Integer.parseInt(tile.group(1)), Integer.parseInt(tile.group(2)),
                    Integer.parseInt(tile.group(3))));
            exchange.getResponseHeaders().set("Content-Type", "image/png");
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static String formValue(HttpExchange exchange, String name) throws IOException {
        String form = exchange.getRequestURI().getRawQuery();
        if ("POST".equals(exchange.getRequestMethod())) {
            form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }
        if (form != null) {
            for (String pair : form.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /** The colour of the tile at a path ending in /a/b/c.png, in path order; opaque, one colour per tile. */
    public static int tileColor(int a, int b, int c) {
        return 0xFF000000 | ((a * 0x1F3D5B + b * 0x9E3779 + c * 0x7F4A7C) & 0xFFFFFF);
    }

    private static byte[] tile(int argb) throws IOException {
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(argb));
        g.fillRect(0, 0, 256, 256);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
