/*
 * Drives the account bridge of a running ValsaNoActivity against local HTTP stubs and checks what
 * reaches the page. call hands a request to the bridge, then gathers the reply scripts it
 * evaluates, answering each chunk's evaluation callback so that the next chunk is sent. page
 * replays those scripts in Node against the real account-transport.js to rebuild the reply the
 * page would see. The first test registers, checks the session cookie, then syncs a large payload;
 * the second checks that an unknown action is refused without a network call and that a redirect
 * is not followed.
 */
package ir.valsano.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import ir.valsano.stubs.StubServers;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountProxyTest {
    private WebView web;
    private PrepAccountBridge bridge;

    /**
     * The stub servers must be running before the Activity is built, and both update hosts are
     * silenced first so that launch-time checks get a plain 404.
     */
    @Before public void up() throws Exception {
        StubServers.start();
        LaunchTest.quiet("downloads.example");
        LaunchTest.quiet("studyapp.example");
        web = LaunchTest.webOf(Robolectric.buildActivity(ValsaNoActivity.class).setup().get());
        // The bridge is looked up by the name the page uses, and its request method is then called
        // straight from the test thread.
        bridge = (PrepAccountBridge) shadowOf(web).getJavascriptInterface("Go2ChinaAccount");
    }

    @After public void down() { StubServers.stop(); }

    /** Sends a request as the page does and gathers the reply scripts, taking each next chunk. */
    private List<String> call(String id, String json) throws InterruptedException {
        // The bridge must accept the request at once; its reply comes back later as a script that
        // calls valsanoAccountReply with the same id.
        assertTrue(bridge.request(id, json));
        List<String> scripts = new ArrayList<>();
        String script = LaunchTest.awaitScript(web, "valsanoAccountReply(\"" + id + "\"");
        scripts.add(script);
        // A chunk ending in false has more to follow, and answering its evaluation callback makes
        // the bridge evaluate the next chunk. A final chunk ends in true, as the refusals below
        // show.
        while (script.endsWith(",false)")) {
            shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
            script = shadowOf(web).getLastEvaluatedJavascript();
            scripts.add(script);
        }
        return scripts;
    }

    /** Runs account-transport.js in Node with the reply scripts; its first request gets id account-1. */
    private static JSONObject page(List<String> scripts) throws Exception {
        // window is aliased to the global object so that the page script can install its functions
        // under Node, and the bridge it calls simply accepts every request.
        StringBuilder program = new StringBuilder("globalThis.window = globalThis;\n"
                + "window.Go2ChinaAccount = { request: () => true };\n")
                .append(new String(Files.readAllBytes(Paths.get("src/main/assets/mobile-app/account-transport.js")),
                        StandardCharsets.UTF_8))
                .append("\nwindow.valsanoAccountRequest({ action: 'sync' })"
                        + ".then((reply) => console.log(JSON.stringify(reply)));\n");
        // The reply scripts run after the request is issued, so they feed their chunks in order to
        // the pending promise, which then logs the rebuilt reply as JSON.
        for (String script : scripts) program.append(script).append(";\n");
        Process node = new ProcessBuilder("node").redirectErrorStream(true).start();
        try (OutputStream input = node.getOutputStream()) {
            input.write(program.toString().getBytes(StandardCharsets.UTF_8));
        }
        // stderr is merged into stdout, so a Node error shows up as a JSON parse failure. The
        // output is read to its end before waiting, so a full pipe cannot block Node.
        String out = new String(node.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(node.waitFor(20, TimeUnit.SECONDS));
        return new JSONObject(out);
    }

    @Test
    public void signsInKeepsTheSessionAndRepliesInChunks() throws Exception {
        List<String> registered = call("register-1",
                "{\"action\":\"register\",\"email\":\"sara@example.org\",\"password\":\"long enough\"}");
        assertEquals(1, registered.size());
        assertTrue(registered.get(0).contains("\"register-1\",200,"));
        // Registration must leave a session cookie for the account path: 43 URL-safe base64
        // characters, which is the length of 32 bytes encoded without padding.
        assertTrue(CookieManager.getInstance().getCookie("https://prep-portal.example/api/prep-account")
                .matches(".*valsano_prep_session=[A-Za-z0-9_-]{43}.*"));

        // Only the remembered session lets sync through; its reply spans three chunks.
        String progress = "\u6c49\ud83d\ude00".repeat(25_000);
        // Each repetition is three UTF-16 units, so progress is 75,000 units long, enough to split
        // the reply into three chunks; Node must rebuild it exactly, surrogate pairs included.
        List<String> synced = call("account-1",
                "{\"action\":\"sync\",\"progress\":" + JSONObject.quote(progress) + "}");
        assertEquals(3, synced.size());
        JSONObject reply = page(synced);
        assertEquals(200, reply.getInt("status"));
        assertEquals(progress, new JSONObject(reply.getString("body")).getJSONObject("account").getString("progress"));
    }

    @Test
    public void refusesUnknownActionsAndRedirects() throws Exception {
        final AtomicBoolean reached = new AtomicBoolean();
        // The portal is replaced by a handler that records whether it was reached and always
        // answers 302 with another Location.
        StubServers.override("prep-portal.example", new HttpHandler() {
            @Override public void handle(HttpExchange exchange) throws IOException {
                reached.set(true);
                exchange.getResponseHeaders().set("Location", "https://prep-portal.example/elsewhere");
                StubServers.send(exchange, 302, "text/plain", "");
            }
        });
        // An unknown action is answered with 400 and an empty object in one final chunk, and the
        // portal is never contacted.
        assertTrue(call("unknown", "{\"action\":\"export\"}").get(0).endsWith("(\"unknown\",400,\"{}\",true)"));
        assertFalse(reached.get());
        // A sync does reach the portal, but the 302 is not followed, so the page gets status 0 and
        // an empty body.
        assertTrue(call("moved", "{\"action\":\"sync\"}").get(0).endsWith("(\"moved\",0,\"\",true)"));
        assertTrue(reached.get());
    }
}
