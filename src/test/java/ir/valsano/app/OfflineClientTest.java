/*
 * Calls the WebViewClient's request interception directly to check what the Activity's offline
 * client serves and refuses. serve builds a minimal subresource request with the given method and
 * URL, and body reads a response's data as UTF-8. The test checks that home comes back with
 * security headers and a module tag for the account transport inserted into its head, that the
 * transport is served from the APK's assets, and which requests get 404 or 403.
 */
package ir.valsano.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflineClientTest {
    static WebResourceResponse serve(WebView web, final String method, final String url) {
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            // Every request is a subresource request without headers, so only the method and the
            // URL vary.
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    static String body(WebResourceResponse response) throws IOException {
        try (InputStream input = response.getData()) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void servesHomeWithTransportAndRefusesOthers() throws IOException {
        ValsaNoActivity activity = Robolectric.buildActivity(ValsaNoActivity.class).setup().get();
        WebView web = LaunchTest.webOf(activity);
        String site = "https://appassets.androidplatform.net/";

        WebResourceResponse home = serve(web, "GET", site + "index.html");
        assertEquals(200, home.getStatusCode());
        assertEquals("text/html", home.getMimeType());
        assertEquals("nosniff", home.getResponseHeaders().get("X-Content-Type-Options"));
        assertTrue(home.getResponseHeaders().get("Content-Security-Policy").startsWith("default-src 'self'"));
        // The transport tag is inserted as the first element of head, under the _valsano_native
        // path.
        assertTrue(body(home).contains(
                "<head>\n<script type=\"module\" src=\"/_valsano_native/account-transport.js\"></script>"));

        WebResourceResponse transport = serve(web, "GET", site + "_valsano_native/account-transport.js");
        assertEquals("text/javascript", transport.getMimeType());
        try (InputStream asset = activity.getAssets().open("mobile-app/account-transport.js")) {
            // The served transport must match the asset byte for byte.
            assertEquals(new String(asset.readAllBytes(), StandardCharsets.UTF_8), body(transport));
        }
        // register.js is answered with an empty body instead of being refused.
        assertEquals("", body(serve(web, "GET", site + "mobile-app/register.js")));

        // A path containing .. is not resolved back to index.html; it gets 404, just like a
        // missing file.
        assertEquals(404, serve(web, "GET", site + "mobile-app/../index.html").getStatusCode());
        assertEquals(404, serve(web, "GET", site + "missing.css").getStatusCode());
        // Another host and a POST to a served file both get 403 rather than 404.
        assertEquals(403, serve(web, "GET", "https://studyapp.example/index.html").getStatusCode());
        assertEquals(403, serve(web, "POST", site + "index.html").getStatusCode());
    }
}
