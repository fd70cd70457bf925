package ir.valsano.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    static final String HOME = "https://appassets.androidplatform.net/index.html";

    static WebView webOf(ValsaNoActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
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
        Intent open = new Intent(StudyReminder.OPEN_STUDY);
        ValsaNoActivity activity = Robolectric.buildActivity(ValsaNoActivity.class, open).setup().get();
        assertEquals(HOME + "#courses", shadowOf(webOf(activity)).getLastLoadedUrl());
    }
}
