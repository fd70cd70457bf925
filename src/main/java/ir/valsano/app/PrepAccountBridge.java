/*
 * Lets script in the WebView send account requests to one fixed HTTPS endpoint and get the answers
 * back in pieces. The page calls request with an id and a JSON string, and the call is queued on a
 * single background thread. There, send checks the action, attaches the stored session cookie,
 * sends the body and saves any new session cookie in the WebView's cookie store. Each handled
 * outcome goes through reply, which moves to the UI thread and passes the response to a page
 * callback in ordered chunks. After close, new requests are refused and pending replies are
 * dropped.
 */
package ir.valsano.app;

import android.app.Activity;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/** Proxies account requests from the WebView and same-domain session cookies through the shell. */
public final class PrepAccountBridge {
    private static final String SITE = "https://prep-portal.example";
    private static final String ENDPOINT = SITE + "/api/prep-account";
    /**
     * The prefix includes the equals sign, so startsWith matches this exact cookie name and not a
     * longer name that begins the same way.
     */
    private static final String SESSION_COOKIE = "valsano_prep_session=";
    /**
     * The same cap, 4,194,304, is applied to the request length in chars, the request's UTF-8
     * bytes and the response bytes.
     */
    private static final int MAX_MESSAGE_BYTES = 4 * 1024 * 1024;
    /**
     * Only these values of the JSON action field are forwarded; any other non-empty body gets
     * status 400 without contacting the server.
     */
    private static final List<String> ACTIONS = Arrays.asList(
            "register", "login", "logout", "sync", "delete", "verifyEmail",
            "requestReset", "resetPassword", "addEmail");

    private final Activity activity;
    private final WebView web;
    private final String home;
    /**
     * One thread, so requests go out one at a time in the order they were accepted.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * Volatile because close writes it on one thread while request and replyChunk read it on
     * others.
     */
    private volatile boolean closed;

    PrepAccountBridge(Activity activity, WebView web, String home) {
        this.activity = activity;
        this.web = web;
        this.home = home;
    }

    /**
     * Returns true only when the request was queued; the result arrives later through the page
     * callback that carries requestId, which must be 1 to 60 letters, digits, underscores or
     * hyphens.
     */
    @JavascriptInterface
    public boolean request(final String requestId, final String json) {
        if (closed || requestId == null || !requestId.matches("[A-Za-z0-9_-]{1,60}")
                || json == null || json.length() > MAX_MESSAGE_BYTES) return false;
        try {
            network.execute(new Runnable() {
                @Override public void run() { send(requestId, json); }
            });
            return true;
        } catch (RejectedExecutionException ignored) {
            return false;
        }
    }

    private void send(String requestId, String json) {
        HttpsURLConnection connection = null;
        try {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            // An empty string skips validation and sends a plain GET with no body.
            boolean hasBody = body.length > 0;
            // A string under the char cap can still exceed it in UTF-8: 2,000,000 three-byte
            // characters give 6,000,000 bytes. Unparsable JSON throws and ends as status 0.
            if (body.length > MAX_MESSAGE_BYTES
                    || (hasBody && !ACTIONS.contains(new JSONObject(json).optString("action")))) {
                reply(requestId, 400, "{}");
                return;
            }
            CookieManager cookies = CookieManager.getInstance();
            // Only a session cookie whose value is exactly 43 URL-safe characters is forwarded;
            // other cookies for the endpoint are left out.
            String session = sessionCookie(cookies.getCookie(ENDPOINT));
            connection = (HttpsURLConnection) new URL(ENDPOINT).openConnection();
            // Redirects are not followed, and a 3xx response is reported as status 0 below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(14000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            if (session != null) connection.setRequestProperty("Cookie", session);
            if (hasBody) {
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Origin", SITE);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                // Fixed-length streaming sends a Content-Length header instead of buffering the
                // whole body first.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }
            }
            int code = connection.getResponseCode();
            if (code >= 300 && code < 400) {
                reply(requestId, 0, "");
                return;
            }
            // Session cookies from any non-redirect response, errors included, are stored before
            // the body is read.
            rememberSession(cookies, connection);
            // Error statuses carry their body on the error stream, which can be null; that case
            // replies with an empty body.
            InputStream encoded = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            reply(requestId, code, encoded == null ? "" : readBody(encoded));
        } catch (IOException | JSONException | SecurityException ignored) {
            reply(requestId, 0, "");
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Scans a semicolon-separated cookie string and returns the whole trimmed name=value field for
     * the session, or null when it is absent or its value has the wrong shape.
     */
    private static String sessionCookie(String cookies) {
        if (cookies == null) return null;
        for (String field : cookies.split(";")) {
            String cookie = field.trim();
            if (cookie.startsWith(SESSION_COOKIE) && cookie.substring(SESSION_COOKIE.length())
                    .matches("[A-Za-z0-9_-]{43}")) {
                return cookie;
            }
        }
        return null;
    }

    /**
     * Copies each Set-Cookie value that starts with the session name into the WebView store for
     * the endpoint and flushes it. The status line's null key fails equalsIgnoreCase and is
     * skipped.
     */
    private static void rememberSession(CookieManager cookies, HttpsURLConnection connection) {
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) continue;
            for (String cookie : header.getValue()) {
                if (cookie.startsWith(SESSION_COOKIE)) {
                    cookies.setCookie(ENDPOINT, cookie);
                    cookies.flush();
                }
            }
        }
    }

    /**
     * Reads 8 KB at a time, fails once the total would pass the cap, and decodes the bytes as
     * UTF-8; both streams close even on failure.
     */
    private static String readBody(InputStream encoded) throws IOException {
        try (InputStream input = encoded; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (output.size() + read > MAX_MESSAGE_BYTES) throw new IOException("Account response too large");
                output.write(buffer, 0, read);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Size of each reply piece in UTF-16 chars.
     */
    private static final int WEBVIEW_REPLY_CHUNK = 32 * 1024;

    /**
     * WebView calls must run on the UI thread, so delivery starts there at offset 0.
     */
    private void reply(final String requestId, final int status, final String response) {
        activity.runOnUiThread(new Runnable() {
            @Override public void run() { replyChunk(requestId, status, response, 0); }
        });
    }

    /**
     * Sends at most one chunk from start; the evaluation callback sends the next. A 70,000-char
     * response goes out as 0–32,768, 32,768–65,536 and 65,536–70,000, with only the last marked
     * true. An empty response still sends one empty chunk marked last.
     */
    private void replyChunk(final String requestId, final int status, final String response, final int start) {
        if (closed) return;
        String current = web.getUrl();
        // Replies are dropped once the page has left home; only home itself or home plus a
        // fragment receives them.
        if (current == null || (!home.equals(current) && !current.startsWith(home + "#"))) return;
        int limit = Math.min(start + WEBVIEW_REPLY_CHUNK, response.length());
        // Never split a surrogate pair across two chunks
        final int end = limit < response.length() && Character.isHighSurrogate(response.charAt(limit - 1))
                ? limit - 1 : limit;
        boolean last = (end == response.length());
        // Besides quoting, U+2028 and U+2029 are escaped explicitly because older JavaScript
        // engines treat them as line breaks inside string literals.
        String chunk = JSONObject.quote(response.substring(start, end))
                .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
        // The guard makes the call do nothing if the page has no callback. The last chunk passes
        // no result callback, which ends the chain.
        web.evaluateJavascript("window.valsanoAccountReply && window.valsanoAccountReply("
                + JSONObject.quote(requestId) + "," + status + "," + chunk + "," + last + ")",
                last ? null : new ValueCallback<String>() {
                    @Override public void onReceiveValue(String ignored) { replyChunk(requestId, status, response, end); }
                });
    }

    /**
     * closed is set first so replies already posted to the UI thread are discarded; shutdownNow
     * drops queued requests and interrupts the worker.
     */
    void close() { closed = true; network.shutdownNow(); }
}
