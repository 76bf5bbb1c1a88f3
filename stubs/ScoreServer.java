/*
 * Stand-in for the score server typing-scores.example, which can't be had here. Keeps accounts,
 * sessions and highscores in memory and answers what Account, Record.post and Network ask.
 * In place of the activation mail it prints a link that activates a pending session.
 *
 * The app speaks HTTPS: PORT is a proxy that tunnels each CONNECT to this server's HTTPS port,
 * whose certificate for typing-scores.example keytool makes at each start; the trust store that
 * holds it is printed.
 *
 * Run: java stubs/ScoreServer.java PORT (0 picks a free port; the port is printed), then start
 * the app's JVM with -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=PORT and the trust store
 * options that it prints on its second line.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ScoreServer {

    static class User {
        int id;
        String name, website;
    }

    static class Session {
        User user;
        boolean active;
    }

    static class Highscore {
        User user;
        int score;
        String method, data, settings;
        long posted;
    }

    private static final Pattern TEST = Pattern.compile("/mtyping-test,(\\d+)/(\\w+)\\.cgi");
    /** The test lengths that have a table. */
    private static final List<Integer> LENGTHS = List.of(30, 60, 120, 300);
    private static final String HOST = "typing-scores.example", PASSWORD = "scoreserver";

    private final Map<String, User> usersByEmail = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    /** Per test length, each user's best score, in the order they were first posted. */
    private final Map<Integer, List<Highscore>> tables = new HashMap<>();
    private int nextUserId = 1, nextSession = 1;

    public static void main(String[] args) throws Exception {
        Path keys = Files.createTempFile("ScoreServer", ".p12");
        Files.delete(keys);
        keys.toFile().deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", keys.toString(), "-storepass", PASSWORD, "-alias", HOST, "-keyalg", "RSA",
                "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST, "-validity", "30")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys.toFile())) {
            store.load(in, PASSWORD.toCharArray());
        }
        Path trust = Files.createTempFile("ScoreServer", ".trust.p12");
        trust.toFile().deleteOnExit();
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry(HOST, store.getCertificate(HOST));
        try (FileOutputStream out = new FileOutputStream(trust.toFile())) {
            trusted.store(out, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        ScoreServer scores = new ScoreServer();
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", scores::handle);
        server.start();
        ServerSocket proxy = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("Score server on port " + proxy.getLocalPort());
        System.out.println("-Djavax.net.ssl.trustStore=" + trust + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD);
        while (true) {
            Socket client = proxy.accept();
            new Thread(() -> tunnel(client, server.getAddress())).start();
        }
    }

    /** Answers a CONNECT and joins the client to the HTTPS port, whichever host it names. */
    private static void tunnel(Socket client, InetSocketAddress https) {
        try (client; Socket server = new Socket(https.getAddress(), https.getPort())) {
            BufferedReader head = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
            String request = head.readLine();
            for (String line = request; line != null && !line.isEmpty(); line = head.readLine()) {
            }
            OutputStream out = client.getOutputStream();
            if (request == null || !request.startsWith("CONNECT ")) {
                out.write("HTTP/1.1 405 Only CONNECT\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            Thread up = new Thread(() -> copy(client, server));
            up.start();
            copy(server, client);
            up.join();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    private static void copy(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // the other side closed the tunnel
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        synchronized (this) {
            Map<String, String> form = parse(exchange.getRequestURI().getRawQuery());
            form.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String path = exchange.getRequestURI().getPath();
            Matcher test = TEST.matcher(path);
            if (path.equals("/mreg.cgi")) {
                answer = form.containsKey("CGISESSID") ? checkReg(form.get("CGISESSID")) : register(form);
            } else if (path.equals("/activate.cgi")) {
                Session session = sessions.get(form.get("s"));
                if (session != null) session.active = true;
                answer = session != null ? "Account activated" : "Unknown activation key";
            } else if (test.matches() && !LENGTHS.contains(Integer.parseInt(test.group(1)))) {
                answer = "Unknown test length " + test.group(1);
            } else if (test.matches()) {
                List<Highscore> table = tables.computeIfAbsent(Integer.parseInt(test.group(1)), d -> new ArrayList<>());
                switch (test.group(2)) {
                case "post": answer = post(table, form); break;
                case "mhighscores": answer = highscores(table, form); break;
                case "mrec": answer = record(table, form); break;
                default: answer = null;
                }
            } else {
                answer = null;
            }
        }
        byte[] body = (answer == null ? "Not found" : answer.isEmpty() ? "" : answer + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> values = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                String[] kv = pair.split("=", 2);
                values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    /** A new email gets an account and an active session; a known one only a pending session. */
    private String register(Map<String, String> form) {
        String email = form.getOrDefault("email", "").trim();
        String name = form.getOrDefault("name", "").trim();
        if (email.isEmpty()) return "error:Please enter your email address";
        if (name.isEmpty()) return "error:Please enter a name";
        Session session = new Session();
        String id = String.format("%032x", nextSession++);
        sessions.put(id, session);
        session.user = usersByEmail.get(email);
        if (session.user != null) {
            System.out.println("Activation link for " + email + ": https://" + HOST + "/activate.cgi?s=" + id);
            return id;
        }
        session.user = new User();
        session.user.id = nextUserId++;
        session.user.name = name;
        session.user.website = form.getOrDefault("website", "");
        session.active = true;
        usersByEmail.put(email, session.user);
        return id + "&" + session.user.id;
    }

    private String checkReg(String id) {
        Session session = sessions.get(id);
        if (session == null) return "error:Unknown session";
        if (!session.active) return "error:Your account has not been activated yet";
        return "" + session.user.id;
    }

    private String post(List<Highscore> table, Map<String, String> form) {
        Session session = sessions.get(form.get("CGISESSID"));
        if (session == null || !session.active) return "nosession";
        int score = Integer.parseInt(form.get("score"));
        Highscore highscore = find(table, session.user.id);
        if (highscore != null && highscore.score >= score) return "existing:" + highscore.score;
        if (highscore == null) {
            highscore = new Highscore();
            highscore.user = session.user;
            table.add(highscore);
        }
        highscore.score = score;
        highscore.data = form.getOrDefault("data", "");
        highscore.settings = form.getOrDefault("settings", "");
        highscore.method = parse(highscore.settings).getOrDefault("method", "");
        highscore.posted = System.currentTimeMillis() / 1000;
        return "success";
    }

    private String highscores(List<Highscore> table, Map<String, String> form) {
        List<Highscore> ranked = new ArrayList<>(table);
        ranked.sort((a, b) -> b.score - a.score);
        int start = Integer.parseInt(form.get("start"));
        int end = Math.min(ranked.size(), start + Integer.parseInt(form.get("count")));
        StringBuilder lines = new StringBuilder();
        for (int i = start; i < end; i++) {
            Highscore h = ranked.get(i);
            if (lines.length() > 0) lines.append('\n');
            lines.append(h.user.id + "&" + h.user.name + "&" + h.score + "&" + h.method + "&&" + h.posted + "&" + h.user.website);
        }
        return lines.toString();
    }

    private String record(List<Highscore> table, Map<String, String> form) {
        Highscore h = find(table, Integer.parseInt(form.get("u")));
        if (h == null) return "error:No such highscore";
        return h.user.name + "&" + h.score + "&" + h.method + "&&" + h.posted + "&" + h.user.website + "&" + h.data + "^" + h.settings;
    }

    private static Highscore find(List<Highscore> table, int userid) {
        for (Highscore h : table) {
            if (h.user.id == userid) return h;
        }
        return null;
    }
}
