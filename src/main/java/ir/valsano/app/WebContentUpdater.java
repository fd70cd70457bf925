/*
 * Keeps the downloaded web-content release that OfflineClient serves in place of the APK's assets.
 * Releases live in folders under the app's private files, and the current one is remembered in
 * SharedPreferences. checkInBackground fetches the release JSON on a worker thread shared by all
 * instances; a newer release is downloaded, checked against its size and SHA-256, extracted with
 * WebContentBundle and made current, and then the listeners run. A folder that is no longer current
 * is deleted once nobody holds it. Any failure keeps the current release.
 */
package ir.valsano.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class WebContentUpdater {
  private static final String SITE = "https://studyapp.example/mobile-app/";
  private static final String RELEASE = SITE + "native-release.json";
  private static final String ARCHIVE = SITE + "native-content.zip";
  private static final long MAX_ARCHIVE_BYTES = 200 * 1024 * 1024L;
  private static final String FOLDER = "folder";
  private static final String VERSION = "version";
  private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
  /** Holds per release folder, shared by every instance in the process; guarded by HOLDS. */
  private static final Map<File, Integer> HOLDS = new HashMap<>();
  private static boolean swept;
  private final SharedPreferences preferences;
  private final File root;
  private final Set<Runnable> listeners = new CopyOnWriteArraySet<>();
  private final AtomicBoolean checking = new AtomicBoolean();

  WebContentUpdater(Context context) {
    preferences = context.getSharedPreferences("lingochin-web-content-v1", Context.MODE_PRIVATE);
    root = new File(context.getFilesDir(), "web-content");
    synchronized (HOLDS) {
      File current = current();
      // An incomplete tree (a leftover translate.js marks an old one) hands back to the APK's assets.
      if (current != null && !WebContentBundle.isComplete(current)) {
        preferences.edit().clear().commit();
      }
      // Once per process, before any check writes, folders that are not current are leftovers of
      // an earlier run.
      File[] folders = swept ? null : root.listFiles();
      swept = true;
      if (folders != null) {
        for (File folder : folders) dropIfUnused(folder);
      }
    }
  }

  File retainCurrent() {
    synchronized (HOLDS) {
      File current = current();
      if (current != null) HOLDS.put(current, holds(current) + 1);
      return current;
    }
  }

  void releaseRetained(File folder) {
    if (folder == null) return;
    synchronized (HOLDS) {
      int left = holds(folder) - 1;
      if (left > 0) HOLDS.put(folder, left);
      else HOLDS.remove(folder);
      dropIfUnused(folder);
    }
  }

  void checkInBackground(Runnable onReady) {
    listeners.add(onReady);
    if (!checking.compareAndSet(false, true)) return;
    WORKER.execute(new Runnable() {
      @Override
      public void run() {
        boolean updated = false;
        try {
          updated = update();
        } catch (IOException | JSONException | SecurityException ignored) {
          // A failed check keeps the current release.
        } finally {
          checking.set(false);
        }
        if (updated) {
          for (Runnable listener : listeners) listener.run();
        }
      }
    });
  }

  void removeListener(Runnable onReady) {
    listeners.remove(onReady);
  }

  private File current() {
    String name = preferences.getString(FOLDER, null);
    return name == null ? null : new File(root, name);
  }

  private static int holds(File folder) {
    Integer count = HOLDS.get(folder);
    return count == null ? 0 : count;
  }

  private void dropIfUnused(File folder) {
    if (holds(folder) == 0 && !folder.equals(current())) delete(folder);
  }

  private boolean update() throws IOException, JSONException {
    HttpsURLConnection connection = open(RELEASE);
    final JSONObject release;
    try {
      release = new JSONObject(new String(
          WebContentBundle.readBounded(connection.getInputStream(), 4096), StandardCharsets.UTF_8));
    } finally {
      connection.disconnect();
    }
    int version = release.getInt(VERSION);
    long size = release.getLong("size");
    String sha256 = release.getString("sha256");
    if (version <= preferences.getInt(VERSION, 0)) return false;
    if (size <= 0 || size > MAX_ARCHIVE_BYTES) throw new IOException("Invalid release size");
    if (!root.isDirectory() && !root.mkdirs()) throw new IOException("Cannot create content folder");
    File archive = File.createTempFile("release", ".zip", root);
    File folder = new File(root, "release-" + version + "-" + System.nanoTime());
    try {
      if (!sha256.equalsIgnoreCase(download(archive, size))) throw new IOException("Digest mismatch");
      WebContentBundle.extract(archive, folder);
      synchronized (HOLDS) {
        File previous = current();
        preferences.edit().putString(FOLDER, folder.getName()).putInt(VERSION, version).commit();
        if (previous != null) dropIfUnused(previous);
      }
      folder = null;
      return true;
    } finally {
      archive.delete();
      if (folder != null) delete(folder);
    }
  }

  /** Writes exactly size bytes of the archive to target and returns their SHA-256 in hex. */
  private static String download(File target, long size) throws IOException {
    final MessageDigest digest;
    try {
      digest = MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException missing) {
      throw new IOException(missing);
    }
    HttpsURLConnection connection = open(ARCHIVE);
    try (InputStream input = connection.getInputStream();
        OutputStream output = new FileOutputStream(target)) {
      byte[] buffer = new byte[16 * 1024];
      long total = 0L;
      for (int read; (read = input.read(buffer)) != -1; ) {
        total += read;
        if (total > size) throw new IOException("Archive larger than announced");
        digest.update(buffer, 0, read);
        output.write(buffer, 0, read);
      }
      if (total != size) throw new IOException("Archive size mismatch");
    } finally {
      connection.disconnect();
    }
    StringBuilder hex = new StringBuilder();
    for (byte b : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", b));
    return hex.toString();
  }

  private static HttpsURLConnection open(String url) throws IOException {
    HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
    connection.setConnectTimeout(8_000);
    connection.setReadTimeout(15_000);
    connection.setUseCaches(false);
    // Redirects are not followed, and any status other than 200 fails.
    connection.setInstanceFollowRedirects(false);
    if (connection.getResponseCode() != 200) {
      connection.disconnect();
      throw new IOException("Release unavailable");
    }
    return connection;
  }

  private static void delete(File file) {
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) delete(child);
    }
    file.delete();
  }
}
