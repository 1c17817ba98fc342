/*
 * Stand-in for the app's backend API (see README, "Backend API stand-in"). A plain HTTP server on
 * 127.0.0.1 that answers every path of src/main/res/values/api.xml with the status codes and JSON
 * fields the app reads, working from state kept in memory (Backend, Wallet) and from the
 * operators' seed data (seed.json). Besides the app's paths it has the till's call,
 * POST /till/redeem {"PaymentToken", "PrgAzienda", "Amount"}, and the push pages the app shows,
 * GET /push/page?SessionToken=..&PrgPush=..
 *
 * Settings (system property, else environment variable): telvevia.port / TELVEVIA_PORT (8088),
 * telvevia.apiPaths / TELVEVIA_API_PATHS (src/main/res/values/api.xml),
 * telvevia.seed / TELVEVIA_SEED (stubs/backend/seed.json).
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public final class StubApiServer {

    public static final int DEFAULT_PORT = 8088;

    private final HttpServer http;
    private final Backend backend;
    /** The operators' web pages (terms, privacy, rules, help), by name. */
    private final JsonObject pages;
    /** Path to the name of its api_* string. */
    private final Map<String, String> paths = new HashMap<>();

    private StubApiServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String seed = new String(Files.readAllBytes(Paths.get(setting("telvevia.seed", "TELVEVIA_SEED", "stubs/backend/seed.json"))),
                StandardCharsets.UTF_8);
        JsonObject seedData = new JsonParser().parse(seed).getAsJsonObject();
        backend = new Backend(seedData, "http://127.0.0.1:" + http.getAddress().getPort());
        pages = seedData.getAsJsonObject("Pages");
        try {
            NodeList strings = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new File(setting("telvevia.apiPaths", "TELVEVIA_API_PATHS", "src/main/res/values/api.xml")))
                    .getElementsByTagName("string");
            for (int i = 0; i < strings.getLength(); i++) {
                Element s = (Element) strings.item(i);
                String name = s.getAttribute("name");
                if (!name.startsWith("api_") || name.startsWith("api_domain")) continue;
                if (!backend.calls.containsKey(name)) System.out.println("no call answers " + name);
                paths.put(s.getTextContent().trim(), name);
            }
        } catch (javax.xml.parsers.ParserConfigurationException | org.xml.sax.SAXException e) {
            throw new IOException(e);
        }
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server with fresh state on 127.0.0.1:port (0 picks a free port). */
    public static StubApiServer start(int port) throws IOException {
        return new StubApiServer(port);
    }

    /** The port setting: telvevia.port, else TELVEVIA_PORT, else 8088. */
    public static int configuredPort() {
        return Integer.parseInt(setting("telvevia.port", "TELVEVIA_PORT", String.valueOf(DEFAULT_PORT)));
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The till's call, in process: redeems a payment token (the QR code's text) for a merchant and an amount. */
    public JsonObject redeem(String qrCode, int prgAzienda, double amount) {
        synchronized (backend) {
            return backend.wallet.redeem(qrCode, prgAzienda, amount);
        }
    }

    /** Issues the next device token already expired, as if its days had passed: the app then renews the device. */
    public void expireNextDevice() {
        synchronized (backend) {
            backend.expireNextDevice = true;
        }
    }

    /** The last SMS or mail the server sent to this phone number or address (its codes and PINs), or null. */
    public String lastMessageTo(String recipient) {
        synchronized (backend) {
            String text = null;
            for (String[] m : backend.outbox) if (m[0].equals(recipient)) text = m[1];
            return text;
        }
    }

    private void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath(), client = x.getRequestHeaders().getFirst("X-Telvevia");
        int status;
        String out, type = "application/json; charset=utf-8";
        synchronized (backend) {
            backend.client = client;
            try {
                JsonElement answer;
                if (path.equals("/push/page") || path.startsWith("/pages/")) {
                    out = path.startsWith("/pages/") ? page(path.substring("/pages/".length()).replace(".html", ""))
                            : pushPage(x.getRequestURI().getRawQuery());
                    type = "text/html; charset=utf-8";
                    answer = null;
                } else {
                    out = null;
                    JsonObject body = body(x.getRequestBody());
                    if (path.equals("/till/redeem")) {
                        answer = backend.wallet.redeem(Backend.str(body, "PaymentToken"), (int) Backend.num(body, "PrgAzienda"),
                                Backend.num(body, "Amount"));
                    } else if (backend.calls.containsKey(paths.get(path))) {
                        answer = backend.calls.get(paths.get(path)).run(body);
                    } else {
                        throw new Backend.Fail(404, "Percorso sconosciuto: " + path);
                    }
                }
                status = out != null || answer != null ? 200 : 204;
                if (out == null && answer != null) out = answer.toString(); // keeps null members, which the app reads
            } catch (Backend.Fail f) {
                status = f.status;
                JsonObject error = Backend.obj("Message", f.getMessage());
                error.addProperty("Details", f.details);
                out = error.toString();
            } catch (RuntimeException e) {
                e.printStackTrace();
                status = 500;
                out = Backend.obj("Message", String.valueOf(e)).toString();
            }
        }
        System.out.println(x.getRequestMethod() + " " + path + " [" + client + "] " + status);
        x.getResponseHeaders().set("Content-Type", type);
        if (status == 204) {
            x.sendResponseHeaders(204, -1);
        } else {
            byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(status, bytes.length);
            try (OutputStream o = x.getResponseBody()) {
                o.write(bytes);
            }
        }
        x.close();
    }

    private static JsonObject body(InputStream in) throws IOException {
        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        if (text.trim().isEmpty()) return new JsonObject();
        try {
            return new JsonParser().parse(text).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Backend.Fail(400, "Il corpo della richiesta non e' un oggetto JSON");
        }
    }

    /** The page a push's UrlHtmlPushPromo opens, for the session's user. */
    private String pushPage(String query) {
        JsonObject q = new JsonObject();
        for (String kv : query == null ? new String[0] : query.split("&")) {
            String[] p = kv.split("=", 2);
            q.addProperty(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
        }
        JsonObject push = backend.push(backend.session(q), q);
        if (push == null) throw new Backend.Fail(404, "Push non trovata");
        return "<html><body><h1>" + html(Backend.str(push, "DesTitlePush")) + "</h1><p>" + html(Backend.str(push, "DesMessagePush"))
                + "</p><p><b>" + html(Backend.str(push, "DesPushPromo")) + "</b></p></body></html>";
    }

    /** One of the operators' pages, e.g. /pages/privacy.html. */
    private String page(String name) {
        if (!pages.has(name)) throw new Backend.Fail(404, "Pagina non trovata");
        JsonObject page = pages.getAsJsonObject(name);
        return "<html><body><h1>" + html(Backend.str(page, "Title")) + "</h1><p>" + html(Backend.str(page, "Text")) + "</p></body></html>";
    }

    private static String html(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String setting(String property, String env, String fallback) {
        String v = System.getProperty(property);
        if (v == null) v = System.getenv(env);
        return v == null || v.isEmpty() ? fallback : v;
    }

    public static void main(String[] args) throws IOException {
        StubApiServer server = start(configuredPort());
        System.out.println("Backend API stand-in listening on http://127.0.0.1:" + server.getPort()
                + " (" + server.paths.size() + " paths, till: POST /till/redeem)");
    }
}
