package ir.valsano.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import ir.valsano.stubs.StubServers;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebContentUpdaterTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before public void up() throws Exception { StubServers.start(); }
    @After public void down() { StubServers.stop(); }

    /** Runs one check and waits for its listener. */
    static void install(WebContentUpdater updater) throws InterruptedException {
        final CountDownLatch ready = new CountDownLatch(1);
        updater.checkInBackground(new Runnable() {
            @Override public void run() { ready.countDown(); }
        });
        // The 20-second bound turns a listener that never runs into a test failure instead of a
        // hang.
        assertTrue(ready.await(20, TimeUnit.SECONDS));
    }

    @Test
    public void activitySwapsToReleaseOnceThePageAllows() throws Exception {
        ValsaNoActivity activity = Robolectric.buildActivity(ValsaNoActivity.class).setup().get();
        WebView first = LaunchTest.webOf(activity);
        LaunchTest.quiet("downloads.example");
        LaunchTest.awaitScript(first, "valsaNoNativeCanRefresh");
        ValueCallback<String> question = shadowOf(first).getLastEvaluatedJavascriptCallback();
        // Answering "true" to the page's refresh question allows the activity to switch to the
        // downloaded release.
        question.onReceiveValue("true");

        WebView web = LaunchTest.webOf(activity);
        // The switch replaces the WebView instead of reloading the first one.
        assertNotEquals(first, web);
        assertEquals(LaunchTest.HOME, shadowOf(web).getLastLoadedUrl());
        // The home page is fetched through the activity's own offline client, so it shows what the
        // new release actually serves.
        String home = OfflineClientTest.body(OfflineClientTest.serve(web, "GET", LaunchTest.HOME));
        assertTrue(home.contains("نسخه تازه"));
        assertTrue(home.contains("/_valsano_native/account-transport.js"));
    }

    @Test
    public void digestMismatchKeepsTheCurrentRelease() throws Exception {
        WebContentUpdater updater = new WebContentUpdater(context);
        install(updater);
        // A good release is installed, then immediately released, so the only hold on it is the
        // updater's own.
        final File current = updater.retainCurrent();
        updater.releaseRetained(current);

        final AtomicBoolean archiveServed = new AtomicBoolean();
        // The manifest announces version 2 with the real size but a digest that does not match the
        // archive, so the download should be rejected.
        StubServers.override("studyapp.example", new HttpHandler() {
            @Override public void handle(HttpExchange exchange) throws IOException {
                if (exchange.getRequestURI().getPath().endsWith(".zip")) {
                    archiveServed.set(true);
                    StubServers.send(exchange, 200, "application/zip", StubServers.archive());
                } else {
                    StubServers.send(exchange, 200, "application/json", "{\"version\":2,\"size\":"
                            + StubServers.archive().length + ",\"sha256\":\"" + "0".repeat(64) + "\"}");
                }
            }
        });
        final AtomicBoolean notified = new AtomicBoolean();
        updater.checkInBackground(new Runnable() {
            @Override public void run() { notified.set(true); }
        });
        File root = current.getParentFile();
        // The loop polls for up to 200 × 50 ms = 10 s, until the archive has been fetched and any
        // extra folder in root is gone.
        for (int i = 0; i < 200 && (!archiveServed.get() || root.list().length > 1); i++) Thread.sleep(50);

        // The rejected update never calls the listener, which is why install() is not used here.
        assertFalse(notified.get());
        assertEquals(1, root.list().length);
        File kept = updater.retainCurrent();
        assertEquals(current, kept);
        // The kept folder is still the earlier release and is still whole.
        assertTrue(WebContentBundle.isComplete(kept));
    }

    @Test
    public void heldReleaseSurvivesUntilReleased() throws Exception {
        WebContentUpdater updater = new WebContentUpdater(context);
        // A fresh updater with nothing downloaded has no release to hand out.
        assertNull(updater.retainCurrent());
        install(updater);
        File held = updater.retainCurrent();

        // Raising the announced version makes the second check download a newer release.
        StubServers.releaseVersion = 2;
        install(updater);
        File current = updater.retainCurrent();
        assertNotEquals(held, current);
        // The superseded release stays on disk while it is held.
        assertTrue(held.isDirectory());
        updater.releaseRetained(held);
        // Releasing the superseded release deletes it, while releasing the current one keeps it.
        assertFalse(held.exists());
        updater.releaseRetained(current);
        assertTrue(current.isDirectory());

        // A leftover translate.js marks an old tree: a new start serves the APK's assets again.
        assertTrue(new File(current, "mobile-app/translate.js").createNewFile());
        assertNull(new WebContentUpdater(context).retainCurrent());
    }
}
