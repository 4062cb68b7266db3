/*
 * Stand-in for a Leonardo XC server, which can't be reached here; the tests start it in-process.
 * It serves HTTPS on 127.0.0.1 with the certificate in javax.net.ssl.trustStore, and does only
 * what LeonardoXC calls: a form POST to <any path>/flight_submit.php. Anything else is a 404.
 */
package leonardo;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LeonardoServer {

    /** Flight N is flights.get(N - 1): the form fields it was submitted with, its IGC text under IGCigcIGC. */
    public final List<Map<String, String>> flights = new CopyOnWriteArrayList<>();
    public final AtomicInteger requests = new AtomicInteger();
    /** The relative link that a submitted flight's page gives, before its ID. */
    public volatile String link = "index.php?name=leonardo&op=show_flight&flightID=";
    private final Map<String, String> accounts;
    private final HttpsServer server;

    /** Starts serving on a free port; accounts maps each user to its password. */
    public LeonardoServer(Map<String, String> accounts) throws Exception {
        this.accounts = accounts;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        if (!exchange.getRequestMethod().equals("POST") || !exchange.getRequestURI().getPath().endsWith("/flight_submit.php")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            String[] field = pair.split("=", 2);
            form.put(URLDecoder.decode(field[0], UTF_8), field.length > 1 ? URLDecoder.decode(field[1], UTF_8) : "");
        }
        String user = form.getOrDefault("user", "");
        String page;
        if (!accounts.containsKey(user) || !accounts.get(user).equals(form.get("pass"))) {
            page = "<p>Login failed for user <b>" + user + "</b>.</p>";
        } else if (form.getOrDefault("IGCigcIGC", "").lines().noneMatch(line -> line.startsWith("B"))) {
            page = "<p>The IGC file holds no track.</p>";
        } else {
            form.remove("pass");
            flights.add(form);
            page = "<p>Flight submitted: <a href='" + link + flights.size() + "'>show the flight</a></p>";
        }
        byte[] body = ("<html><body>" + page + "</body></html>").getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
