/*
 * Exercises the WebChromeClient that ValsaNoActivity installs on its WebView, covering both the
 * receipt file chooser and the page's microphone requests. pick opens the chooser, answers the
 * system picker with a content URI from the Gallery provider, and idles until the page callback
 * has been called. answerPrompt plays the user's answer to the runtime permission prompt back into
 * the Activity. The fields build a fresh Activity, WebView and client for each test instance, so
 * the two tests share no state.
 */
package ir.valsano.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ChromeClientTest {
    /** Another app's gallery; each image's type is its last path segment. */
    public static final class Gallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Uri.encode turns image/jpeg into image%2Fjpeg, and the last path segment decodes it
         * back, so each URI carries its own MIME type.
         */
        @Override public String getType(Uri uri) { return uri.getLastPathSegment(); }
        /**
         * Queries return null, so the provider offers nothing about an image except its type.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private final ValsaNoActivity activity = Robolectric.buildActivity(ValsaNoActivity.class).setup().get();
    private final WebView web = LaunchTest.webOf(activity);
    private final WebChromeClient chrome = shadowOf(web).getWebChromeClient();

    /** Picks the gallery image of the given type and returns what reaches the page. */
    private Uri[] pick(String type) throws InterruptedException {
        final AtomicReference<Uri[]> chosen = new AtomicReference<>();
        final AtomicBoolean answered = new AtomicBoolean();
        // The chooser accepts only image/png, yet jpeg and webp picks reach the page too, so it is
        // the app's own type check that decides.
        chrome.onShowFileChooser(web, new ValueCallback<Uri[]>() {
            @Override public void onReceiveValue(Uri[] value) { chosen.set(value); answered.set(true); }
        }, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/png"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        });
        // The client must start an ACTION_OPEN_DOCUMENT picker for a result, and that same intent
        // is then answered with the gallery URI as the chosen document.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://gallery.example/" + Uri.encode(type))));
        // The callback is reached asynchronously, and answered is set even for a null value, so a
        // refused pick still ends the wait.
        LaunchTest.idleUntil("the picked receipt", new BooleanSupplier() {
            @Override public boolean getAsBoolean() { return answered.get(); }
        });
        return chosen.get();
    }

    @Test
    public void receiptPickerPassesOnlyImagesFromAnotherApp() throws Exception {
        // Registering the provider under its own authority makes every pick come from outside the
        // app.
        Robolectric.buildContentProvider(Gallery.class).create("gallery.example");
        web.loadUrl(LaunchTest.HOME + "#account/access");
        for (String type : new String[]{"image/jpeg", "image/png", "image/webp"}) {
            assertArrayEquals(new Uri[]{Uri.parse("content://gallery.example/" + Uri.encode(type))}, pick(type));
        }
        // A PDF is refused: the page receives null, and a toast names the allowed formats JPG, PNG
        // and WebP.
        assertNull(pick("application/pdf"));
        assertEquals("برای رسیدت یه عکس با فرمت JPG، PNG یا WebP انتخاب کن.", ShadowToast.getTextOfLatestToast());
    }

    /** A page's audio-capture request that records the answer. */
    private static final class Microphone extends PermissionRequest {
        final String origin;
        String answer;

        Microphone(String origin) { this.origin = origin; }
        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return new String[]{RESOURCE_AUDIO_CAPTURE}; }
        /**
         * grant ignores which resources it is given, so the test checks only whether access was
         * granted or denied.
         */
        @Override public void grant(String[] resources) { answer = "granted"; }
        @Override public void deny() { answer = "denied"; }
    }

    private void answerPrompt(int result) {
        // The page's request must have raised a system prompt for RECORD_AUDIO. On a grant, the
        // application permission is set first so that a later check sees it.
        ShadowActivity.PermissionsRequest prompt = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, prompt.requestedPermissions[0]);
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }
        // The framework's dispatch clears the pending prompt before the Activity hears the answer.
        ReflectionHelpers.setField(Activity.class, activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, new int[]{result});
    }

    @Test
    public void microphoneFollowsThePromptOnlyForTheAppsOwnPages() {
        // The first request is denied because the user denies the prompt.
        Microphone refused = new Microphone("https://appassets.androidplatform.net/");
        chrome.onPermissionRequest(refused);
        answerPrompt(PackageManager.PERMISSION_DENIED);
        assertEquals("denied", refused.answer);

        Microphone granted = new Microphone("https://appassets.androidplatform.net/");
        chrome.onPermissionRequest(granted);
        // While the prompt is open the request stays unanswered, and it is granted only after the
        // user grants the prompt.
        assertNull(granted.answer);
        answerPrompt(PackageManager.PERMISSION_GRANTED);
        assertEquals("granted", granted.answer);

        // A request from any other origin is denied straight away, before any prompt is answered.
        Microphone other = new Microphone("https://studyapp.example/");
        chrome.onPermissionRequest(other);
        assertEquals("denied", other.answer);
    }
}
