/*
 * Stand-in HTTPS servers for the three hosts that the app names, on this machine's loopback port
 * 443 only. downloads.example serves the update manifest in stubs/downloads; studyapp.example zips
 * stubs/studyapp at start and serves it as a web-content release; prep-portal.example is a plain
 * in-memory sign-in service for /api/prep-account. The JVM reaches them through stubs/hosts and
 * the key store that the build makes with keytool (pom.xml). Tests and the Launcher start and stop
 * them.
 */
package ir.valsano.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubServers {
  /** The release number that studyapp.example announces; a test raises it to publish a newer one. */
  public static volatile int releaseVersion = 1;
  private static final Map<String, HttpHandler> OVERRIDES = new ConcurrentHashMap<>();
  private static HttpsServer server;
  private static byte[] archive;

  private StubServers() {}

  public static synchronized void start() throws Exception {
    if (server != null) return;
    char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream input = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
      store.load(input, password);
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(store, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keys.getKeyManagers(), null, null);
    archive = zip(new File("stubs/studyapp"));
    final HttpHandler downloads = new Downloads();
    final HttpHandler studyApp = new StudyApp();
    final HttpHandler account = new Account();
    HttpsServer https = HttpsServer.create(
        new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(tls));
    https.createContext("/", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).split(":")[0];
        HttpHandler handler = OVERRIDES.get(host);
        if (handler == null && host.equals("downloads.example")) handler = downloads;
        if (handler == null && host.equals("studyapp.example")) handler = studyApp;
        if (handler == null && host.equals("prep-portal.example")) handler = account;
        if (handler == null) send(exchange, 404, "text/plain", "Unknown host");
        else handler.handle(exchange);
      }
    });
    https.start();
    server = https;
  }

  public static synchronized void stop() {
    if (server != null) server.stop(0);
    server = null;
    OVERRIDES.clear();
    releaseVersion = 1;
  }

  /** The release archive that studyapp.example serves. */
  public static byte[] archive() {
    return archive;
  }

  /** Answers a host with the given handler instead of its stand-in until stop. */
  public static void override(String host, HttpHandler handler) {
    OVERRIDES.put(host, handler);
  }

  public static void send(HttpExchange exchange, int status, String type, String body)
      throws IOException {
    send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
  }

  public static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream output = exchange.getResponseBody()) {
      output.write(body);
    }
  }

  private static byte[] zip(File folder) throws IOException {
    List<File> files = new ArrayList<>();
    collect(folder, files);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream output = new ZipOutputStream(bytes)) {
      for (File file : files) {
        String name = folder.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
        output.putNextEntry(new ZipEntry(name));
        output.write(Files.readAllBytes(file.toPath()));
        output.closeEntry();
      }
    }
    return bytes.toByteArray();
  }

  private static void collect(File file, List<File> files) {
    File[] children = file.listFiles();
    if (children == null) {
      files.add(file);
      return;
    }
    Arrays.sort(children);
    for (File child : children) collect(child, files);
  }

  private static final class Downloads implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
      File manifest = new File("stubs/downloads/lingochin-android-latest.json");
      if (!"GET".equals(exchange.getRequestMethod())
          || !"/downloads/lingochin-android-latest.json".equals(exchange.getRequestURI().getPath())) {
        send(exchange, 404, "text/plain", "Not found");
        return;
      }
      send(exchange, 200, "application/json", Files.readAllBytes(manifest.toPath()));
    }
  }

  private static final class StudyApp implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
      String path = exchange.getRequestURI().getPath();
      if ("/mobile-app/native-content.zip".equals(path)) {
        send(exchange, 200, "application/zip", archive);
      } else if ("/mobile-app/native-release.json".equals(path)) {
        send(exchange, 200, "application/json", "{\"version\":" + releaseVersion
            + ",\"size\":" + archive.length + ",\"sha256\":\"" + sha256(archive) + "\"}");
      } else {
        send(exchange, 404, "text/plain", "Not found");
      }
    }

    private static String sha256(byte[] data) throws IOException {
      try {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
          hex.append(String.format("%02x", b));
        }
        return hex.toString();
      } catch (NoSuchAlgorithmException missing) {
        throw new IOException(missing);
      }
    }
  }

  /** A plain sign-in service: accounts and sessions live in memory until the JVM ends. */
  private static final class Account implements HttpHandler {
    private static final String COOKIE = "valsano_prep_session=";
    private final Map<String, JSONObject> accounts = new ConcurrentHashMap<>();
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
      if (!"/api/prep-account".equals(exchange.getRequestURI().getPath())) {
        send(exchange, 404, "application/json", "{\"error\":\"not found\"}");
        return;
      }
      String body;
      try (InputStream input = exchange.getRequestBody()) {
        body = new String(input.readAllBytes(), StandardCharsets.UTF_8);
      }
      String session = session(exchange);
      JSONObject account = session == null ? null : accounts.get(sessions.get(session));
      try {
        if (body.isEmpty()) {
          JSONObject state = new JSONObject().put("signedIn", account != null);
          if (account != null) state.put("account", account);
          send(exchange, 200, "application/json", state.toString());
          return;
        }
        JSONObject request = new JSONObject(body);
        String action = request.optString("action");
        if ("register".equals(action) || "login".equals(action)) {
          signIn(exchange, action, request);
          return;
        }
        if (account == null) {
          send(exchange, 401, "application/json", "{\"error\":\"not signed in\"}");
          return;
        }
        act(exchange, action, request, session, account);
      } catch (JSONException invalid) {
        send(exchange, 400, "application/json", "{\"error\":\"bad request\"}");
      }
    }

    private void signIn(HttpExchange exchange, String action, JSONObject request)
        throws IOException, JSONException {
      String email = request.getString("email").trim().toLowerCase(Locale.ROOT);
      String password = request.getString("password");
      if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || password.length() < 8) {
        send(exchange, 400, "application/json", "{\"error\":\"invalid email or password\"}");
        return;
      }
      JSONObject account = accounts.get(email);
      if ("register".equals(action)) {
        if (account != null) {
          send(exchange, 409, "application/json", "{\"error\":\"account exists\"}");
          return;
        }
        account = new JSONObject().put("email", email).put("verified", false)
            .put("emails", new JSONArray().put(email)).put("progress", JSONObject.NULL);
        accounts.put(email, account);
        passwords.put(email, password);
      } else if (account == null || !password.equals(passwords.get(email))) {
        send(exchange, 401, "application/json", "{\"error\":\"wrong email or password\"}");
        return;
      }
      byte[] token = new byte[32];
      random.nextBytes(token);
      String session = Base64.getUrlEncoder().withoutPadding().encodeToString(token);
      sessions.put(session, email);
      exchange.getResponseHeaders().add("Set-Cookie",
          COOKIE + session + "; Path=/; Secure; HttpOnly; SameSite=Lax");
      send(exchange, 200, "application/json", new JSONObject().put("account", account).toString());
    }

    private void act(HttpExchange exchange, String action, JSONObject request, String session,
        JSONObject account) throws IOException, JSONException {
      String email = account.getString("email");
      switch (action) {
        case "sync":
          if (request.has("progress")) account.put("progress", request.get("progress"));
          break;
        case "logout":
          sessions.remove(session);
          exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "; Path=/; Max-Age=0");
          send(exchange, 200, "application/json", "{\"signedIn\":false}");
          return;
        case "delete":
          accounts.remove(email);
          passwords.remove(email);
          sessions.values().removeIf(email::equals);
          send(exchange, 200, "application/json", "{\"deleted\":true}");
          return;
        case "verifyEmail":
          if (request.getString("code").isEmpty()) throw new JSONException("Empty code");
          account.put("verified", true);
          break;
        case "requestReset":
          send(exchange, 200, "application/json",
              new JSONObject().put("resetSentTo", email).toString());
          return;
        case "resetPassword":
          String password = request.getString("password");
          if (password.length() < 8) throw new JSONException("Short password");
          passwords.put(email, password);
          break;
        case "addEmail":
          String added = request.getString("email").trim().toLowerCase(Locale.ROOT);
          if (!added.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new JSONException("Bad email");
          account.getJSONArray("emails").put(added);
          break;
        default:
          throw new JSONException("Unknown action");
      }
      send(exchange, 200, "application/json", new JSONObject().put("account", account).toString());
    }

    private String session(HttpExchange exchange) {
      String cookies = exchange.getRequestHeaders().getFirst("Cookie");
      if (cookies == null) return null;
      for (String field : cookies.split(";")) {
        String cookie = field.trim();
        if (cookie.startsWith(COOKIE)) return cookie.substring(COOKIE.length());
      }
      return null;
    }
  }
}
