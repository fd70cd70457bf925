/*
 * Checks a remote JSON manifest for a newer build of the app package and keeps the resulting offer
 * for callers to read. The constructor records the installed version code and whether the install
 * came from the installer named by BAZAAR. checkInBackground then fetches the manifest on a worker
 * thread shared by all instances, passes it through select, stores the result in the volatile
 * offer field and runs the callback. An AtomicBoolean stops a second check from being queued while
 * one is pending, and a network, parse or permission failure leaves the previous offer unchanged.
 */
package ir.valsano.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class AppBinaryUpdater {
  static final String BAZAAR = "com.farsitel.bazaar";
  private static final String MANIFEST = "https://downloads.example/downloads/lingochin-android-latest.json";
  private static final String DOWNLOADS = "https://downloads.example/downloads/";
  private static final String PACKAGE = "ir.valsano.lingochin";
  /**
   * Matches three dot-separated numbers, each either 0 or up to six digits with no leading zero:
   * "1.12.0" matches, while "1.02.0" and "1.2" do not.
   */
  private static final Pattern VERSION = Pattern.compile(
          "(?:0|[1-9][0-9]{0,5})(?:\\.(?:0|[1-9][0-9]{0,5})){2}");
  private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
  private final long installedCode;
  private final boolean fromBazaar;
  private final AtomicBoolean checking = new AtomicBoolean();
  /**
   * Null until a check finds a newer build; a later successful check that finds nothing newer sets
   * it back to null.
   */
  private volatile Offer offer;

  static final class Offer {
    final int code;
    final String version;
    final boolean bazaar;

    private Offer(int code, String version, boolean bazaar) {
      this.code = code;
      this.version = version;
      this.bazaar = bazaar;
    }

    String json() {
      return "{\"code\":" + code + ",\"version\":" + JSONObject.quote(version) +
              ",\"bazaar\":" + bazaar + "}";
    }

    String bazaarUri() {
      return "bazaar://details?id=" + PACKAGE;
    }

    /**
     * Store installs get the store's web page for the package, and other installs get the
     * versioned APK: version "1.4.0" gives lingochin-android-1.4.0.apk under DOWNLOADS.
     */
    String browserUri() {
      return bazaar
              ? "https://cafebazaar.ir/app/" + PACKAGE
              : DOWNLOADS + "lingochin-android-" + version + ".apk";
    }
  }

  AppBinaryUpdater(Context context) {
    final PackageManager manager = context.getPackageManager();
    installedCode = versionCode(manager);
    fromBazaar = BAZAAR.equals(installer(manager));
  }

  void checkInBackground(Runnable onChanged) {
    // Returns at once if a check is already pending; the finally block clears the flag so the next
    // call can start a new check.
    if (!checking.compareAndSet(false, true)) return;
    WORKER.execute(new Runnable() {
      @Override
      public void run() {
        try {
          offer = select(fetchManifest(), installedCode, fromBazaar);
          onChanged.run();
        } catch (IOException | JSONException | SecurityException ignored) {
          // A failed update check is silently ignored.
        } finally {
          checking.set(false);
        }
      }
    });
  }

  Offer offer() {
    return offer;
  }

  /**
   * Returns null unless the chosen code beats installedCode. Example: installed 41 and versionCode
   * 42, not from the store, gives an offer of 42 with the manifest's version. From the store with
   * bazaarVersionCode absent, the code is 0, which is not above 41, so the result is null.
   */
  static Offer select(JSONObject payload, long installedCode, boolean fromBazaar)
          throws JSONException {
    if (!PACKAGE.equals(payload.opt("package"))) {
      throw new JSONException("Wrong update package");
    }
    final int rawCode = code(payload.opt("versionCode"), 1);
    // An absent store code counts as 0. A present one must be in range and may not exceed
    // versionCode: 43 against 42 throws.
    final int bazaarCode = payload.opt("bazaarVersionCode") == null
            ? 0 : code(payload.opt("bazaarVersionCode"), 0);
    final Object rawVersion = payload.opt("versionName");
    if (!(rawVersion instanceof String) ||
            !VERSION.matcher((String) rawVersion).matches() || bazaarCode > rawCode) {
      throw new JSONException("Invalid update version");
    }
    final int code = fromBazaar ? bazaarCode : rawCode;
    if (code <= installedCode) return null;
    return new Offer(code, fromBazaar ? "" : (String) rawVersion, fromBazaar);
  }

  private static int code(Object value, int minimum) throws JSONException {
    // Only a JSON integer from minimum up to 2,100,000,000 passes; strings, doubles and
    // out-of-range numbers throw.
    if (!(value instanceof Integer) || (int) value < minimum || (int) value > 2_100_000_000) {
      throw new JSONException("Invalid version code");
    }
    return (Integer) value;
  }

  private static JSONObject fetchManifest() throws IOException, JSONException {
    final HttpsURLConnection connection =
            (HttpsURLConnection) new URL(MANIFEST).openConnection();
    try {
      connection.setConnectTimeout(4_000);
      connection.setReadTimeout(4_000);
      connection.setUseCaches(false);
      // Redirects are not followed, and any status other than 200 fails, as does a declared body
      // over 4096 bytes. The read passes the same limit to readBounded.
      connection.setInstanceFollowRedirects(false);
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("Cache-Control", "no-cache");
      if (connection.getResponseCode() != 200 || connection.getContentLength() > 4096) {
        throw new IOException("Update manifest unavailable");
      }
      final byte[] body = WebContentBundle.readBounded(connection.getInputStream(), 4096);
      return new JSONObject(new String(body, StandardCharsets.UTF_8));
    } finally {
      connection.disconnect();
    }
  }

  private static long versionCode(PackageManager manager) {
    try {
      final PackageInfo info = manager.getPackageInfo(PACKAGE, 0);
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    } catch (PackageManager.NameNotFoundException ignored) {
      // Long.MAX_VALUE makes every manifest code compare as not newer, so no offer is made when
      // the package is not found.
      return Long.MAX_VALUE;
    }
  }

  private static String installer(PackageManager manager) {
    try {
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
              ? manager.getInstallSourceInfo(PACKAGE).getInstallingPackageName()
              : manager.getInstallerPackageName(PACKAGE);
    } catch (PackageManager.NameNotFoundException | IllegalArgumentException
             | SecurityException ignored) {
      // Null, like any installer other than BAZAAR, marks the install as not from the store.
      return null;
    }
  }
}
