/*
 * Stand-in for the Android host: starts ValsaNoActivity under Robolectric, drives its lifecycle,
 * lets its background work run and prints what it loaded and what its own OfflineClient served,
 * with the stand-in servers up.
 * Run it with the README's start command; it is not part of the test suite.
 */
package ir.valsano.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import ir.valsano.app.ValsaNoActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
  @Test
  public void run() throws Exception {
    StubServers.start();
    ActivityController<ValsaNoActivity> controller =
        Robolectric.buildActivity(ValsaNoActivity.class).setup();
    // Background update checks report through the main looper.
    for (int i = 0; i < 30; i++) {
      Thread.sleep(100);
      shadowOf(Looper.getMainLooper()).idle();
    }
    ViewGroup content = controller.get().findViewById(android.R.id.content);
    WebView web = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    System.out.println("Loaded: " + shadowOf(web).getLastLoadedUrl());
    System.out.println("Update offer: " + ((ValsaNoActivity.CertificateBridge)
        shadowOf(web).getJavascriptInterface("Go2ChinaNative")).androidUpdateOffer());
    final Uri home = Uri.parse("https://appassets.androidplatform.net/index.html");
    WebResourceResponse page = shadowOf(web).getWebViewClient().shouldInterceptRequest(web,
        new WebResourceRequest() {
          @Override public Uri getUrl() { return home; }
          @Override public boolean isForMainFrame() { return true; }
          @Override public boolean isRedirect() { return false; }
          @Override public boolean hasGesture() { return false; }
          @Override public String getMethod() { return "GET"; }
          @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    System.out.println("Served " + page.getStatusCode() + " " + page.getMimeType() + ":");
    try (BufferedReader lines = new BufferedReader(
        new InputStreamReader(page.getData(), StandardCharsets.UTF_8))) {
      String line;
      for (int i = 0; i < 8 && (line = lines.readLine()) != null; i++) System.out.println("  " + line);
    }
    controller.pause().stop().destroy();
    StubServers.stop();
  }
}
