/*
 * Checks the app-update offer that a freshly launched ValsaNoActivity exposes to its page and the
 * intent that opening it starts, along with the manifests that AppBinaryUpdater.select refuses.
 * offerAndOpen waits until the page has been sent the update-change script, reads the offer JSON
 * through the native bridge, asks the bridge to open it, and then drains the main looper so that
 * the resulting activity start is recorded. Whether the offer is a direct APK link or a store link
 * depends on which installer the package manager reports for the app.
 */
package ir.valsano.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import ir.valsano.stubs.StubServers;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    @Before public void up() throws Exception {
        StubServers.start();
        // Only this host is silenced; the downloads host keeps its stub answer, which the offers
        // below expect to announce code 2.
        LaunchTest.quiet("studyapp.example");
    }

    @After public void down() { StubServers.stop(); }

    /** Waits for the page's update event, checks the offer and opens it from the home page. */
    private static Intent offerAndOpen(String expectedOffer) throws InterruptedException {
        ValsaNoActivity activity = Robolectric.buildActivity(ValsaNoActivity.class).setup().get();
        WebView web = LaunchTest.webOf(activity);
        LaunchTest.awaitScript(web, "lingochin-android-update-change");
        ValsaNoActivity.CertificateBridge bridge =
                (ValsaNoActivity.CertificateBridge) shadowOf(web).getJavascriptInterface("Go2ChinaNative");
        assertEquals(expectedOffer, bridge.androidUpdateOffer());
        bridge.openAndroidUpdate();
        // Idling the main looper lets any work posted by openAndroidUpdate run before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void offersTheNewerApkAndOpensItsLink() throws Exception {
        Intent open = offerAndOpen("{\"code\":2,\"version\":\"1.1.0\",\"bazaar\":false}");
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://downloads.example/downloads/lingochin-android-1.1.0.apk", open.getDataString());
    }

    @Test
    public void storeInstallOpensTheStore() throws Exception {
        // When the package manager reports the store as installer, the offer carries an empty
        // version with bazaar set to true, and the intent is a details link pinned to the store
        // package.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setInstallSourceInfo("ir.valsano.lingochin", null, AppBinaryUpdater.BAZAAR);
        Intent open = offerAndOpen("{\"code\":2,\"version\":\"\",\"bazaar\":true}");
        assertEquals("bazaar://details?id=ir.valsano.lingochin", open.getDataString());
        assertEquals(AppBinaryUpdater.BAZAAR, open.getPackage());
    }

    @Test
    public void selectRefusesAWrongPackageOrAStoreCodeAboveVersionCode() throws JSONException {
        String[] refused = {
            "{\"package\":\"ir.valsano.other\",\"versionCode\":5,\"versionName\":\"1.2.0\"}",
            "{\"package\":\"ir.valsano.lingochin\",\"versionCode\":5,\"versionName\":\"1.2.0\",\"bazaarVersionCode\":6}",
        };
        // Each manifest must make select throw JSONException: the first names another package, and
        // the second has a store code of 6 above versionCode 5. Returning normally fails the test.
        for (String manifest : refused) {
            try {
                AppBinaryUpdater.select(new JSONObject(manifest), 1, false);
                fail(manifest);
            } catch (JSONException expected) {
                // Refused.
            }
        }
        // Without a store code, a store install is offered nothing.
        assertNull(AppBinaryUpdater.select(new JSONObject(
                "{\"package\":\"ir.valsano.lingochin\",\"versionCode\":5,\"versionName\":\"1.2.0\"}"), 1, true));
    }
}
