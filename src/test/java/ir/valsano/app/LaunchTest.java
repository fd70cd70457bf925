/*
 * Checks how ValsaNoActivity starts up, and holds helpers that the other tests share. webOf
 * reaches the WebView as the first child of the first child of the content view, so it depends on
 * that layout. idleUntil polls a condition while idling the main looper, awaitScript uses it to
 * wait for an evaluated script, and quiet replaces a host's handler with a 404. The tests check
 * the home URL, both bridges, back navigation and the page the reminder intent opens.
 */
package ir.valsano.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import ir.valsano.stubs.StubServers;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * Home lives on the asset host, and the other tests build URLs and fragments from this value.
     */
    static final String HOME = "https://appassets.androidplatform.net/index.html";

    static WebView webOf(ValsaNoActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** Lets the main looper and background work run until the condition holds. */
    static void idleUntil(String what, BooleanSupplier done) throws InterruptedException {
        // 300 rounds with a 50 ms sleep each give about 15 seconds, plus idling time, before the
        // wait fails.
        for (int i = 0; i < 300; i++) {
            // Each round idles the main looper so that posted callbacks run, while background
            // threads carry on during the sleep.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("Still waiting for " + what);
    }

    /** Waits until the page is asked to evaluate a script with the fragment, and returns it. */
    static String awaitScript(final WebView web, final String fragment) throws InterruptedException {
        idleUntil(fragment, new BooleanSupplier() {
            @Override public boolean getAsBoolean() {
                String script = shadowOf(web).getLastEvaluatedJavascript();
                // On each round only the most recent evaluated script is checked.
                return script != null && script.contains(fragment);
            }
        });
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    /** Answers a stand-in host with 404, so that its update check stays quiet. */
    static void quiet(String host) {
        StubServers.override(host, new HttpHandler() {
            @Override public void handle(HttpExchange exchange) throws IOException {
                StubServers.send(exchange, 404, "text/plain", "Not found");
            }
        });
    }

    @Test
    public void launchLoadsHomeWithBridgesAndBackGoesBack() {
        ActivityController<ValsaNoActivity> controller = Robolectric.buildActivity(ValsaNoActivity.class).setup();
        WebView web = webOf(controller.get());
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
        assertNotNull(shadowOf(web).getJavascriptInterface("Go2ChinaNative"));
        assertNotNull(shadowOf(web).getJavascriptInterface("Go2ChinaAccount"));

        // The page moves on in its history.
        shadowOf(web).pushEntryToHistory(HOME);
        shadowOf(web).pushEntryToHistory(HOME + "#hsk");
        controller.get().onBackPressed();
        assertEquals(HOME, web.getUrl());
    }

    @Test
    public void reminderIntentOpensCoursesWithoutStoredLanguage() {
        // Starting with the reminder's open action makes the Activity load the courses fragment of
        // home.
        Intent open = new Intent(StudyReminder.OPEN_STUDY);
        ValsaNoActivity activity = Robolectric.buildActivity(ValsaNoActivity.class, open).setup().get();
        assertEquals(HOME + "#courses", shadowOf(webOf(activity)).getLastLoadedUrl());
    }
}
