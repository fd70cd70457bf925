/*
 * Unpacks a zipped web bundle into a directory and checks it, and prepares the bundle's home page
 * for native use. extract reads each zip entry, filters its name through allows, and rejects any
 * path that resolves outside the destination. It caps the entry count and sizes, then copies each
 * file while checking its length and CRC. Afterwards, isComplete must find every REQUIRED file,
 * and nativeHome must be able to place a module script for NATIVE_TRANSPORT right after the home
 * page's opening head tag.
 */
package ir.valsano.app;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class WebContentBundle {
  static final String HOME = "mobile-app.html";
  static final String NATIVE_TRANSPORT = "_valsano_native/account-transport.js";

  private static final int MAX_ENTRIES = 3500;
  private static final long MAX_FILE_BYTES = 16 * 1024 * 1024L;
  private static final long MAX_TREE_BYTES = 200 * 1024 * 1024L;
  private static final int MAX_HTML_BYTES = 1024 * 1024;
  /**
   * The first character of each path segment cannot be a dot or a hyphen, so ".", ".." and empty
   * segments (from "//" or a trailing slash) never match.
   */
  private static final Pattern COMPONENT =
      Pattern.compile("[A-Za-z0-9_][A-Za-z0-9._-]{0,120}");
  private static final Pattern WEB_FILE =
      Pattern.compile(
          ".+\\.(?:css|js|mjs|json|webmanifest|txt|png|jpe?g|webp|avif|gif|svg|ico|"
              + "woff2?|ttf|mp3|ogg|wav|m4a)");
  private static final Pattern HEAD =
      Pattern.compile("<head(?:\\s[^>]*)?>", Pattern.CASE_INSENSITIVE);
  private static final String[] REQUIRED =
      new String[] {
        HOME,
        "mobile-app/app.css",
        "mobile-app/app.js",
        "mobile-app/account.js",
        "mobile-app/document.js",
        "mobile-app/placement.js",
        "mobile-app/study.js"
      };

  private WebContentBundle() {}

  /**
   * Example: "mobile-app/img/logo.png" is allowed as a file, but "mobile-app/../x.js" is not,
   * because ".." fails COMPONENT. HOME is the only allowed name outside the mobile-app tree.
   */
  static boolean allows(String name, boolean directory) {
    if (name == null || name.length() > 240) return false;
    if (name.equals(HOME)) return !directory;
    if (name.equals("mobile-app")) return directory;
    if (!name.startsWith("mobile-app/")) return false;
    if (name.equals("mobile-app/native-release.json")
        || name.equals("mobile-app/native-content.zip")) {
      return false;
    }
    // The -1 limit keeps trailing empty strings, so "mobile-app/a.js/" yields an empty last part
    // that fails COMPONENT.
    String[] parts = name.split("/", -1);
    for (String part : parts) {
      if (!COMPONENT.matcher(part).matches()) return false;
    }
    // Directories need only valid segments, but files must end in a listed extension, so
    // "mobile-app/index.html" is refused while "mobile-app/app.js" passes.
    return directory || WEB_FILE.matcher(name).matches();
  }

  static boolean containsRetiredTranslator(File dir) {
    return dir != null && new File(dir, "mobile-app/translate.js").exists();
  }

  /**
   * The directory is incomplete if the retired translator file is present or if any REQUIRED file
   * is missing or has zero length.
   */
  static boolean isComplete(File dir) {
    if (dir == null || !dir.isDirectory() || containsRetiredTranslator(dir)) return false;
    for (String path : REQUIRED) {
      File file = new File(dir, path);
      if (!file.isFile() || file.length() == 0) return false;
    }
    return true;
  }

  static byte[] nativeHome(InputStream raw) throws IOException {
    String html = new String(readBounded(raw, MAX_HTML_BYTES), StandardCharsets.UTF_8);
    Matcher head = HEAD.matcher(html);
    if (!head.find()) throw new IOException("Missing document head");
    // The pattern needs whitespace or ">" after "head", so "<head lang=en>" matches and "<header>"
    // does not. The script tag goes immediately after the first match.
    int insert = head.end();
    return (html.substring(0, insert) + "\n"
            + "<script type=\"module\" src=\"/" + NATIVE_TRANSPORT + "\"></script>\n"
            + html.substring(insert))
        .getBytes(StandardCharsets.UTF_8);
  }

  static byte[] readBounded(InputStream raw, int limit) throws IOException {
    try (InputStream input = raw; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192];
      int read;
      while ((read = input.read(buffer)) != -1) {
        // The size is checked before each write, so the buffer never holds more than limit bytes.
        // A stream of exactly limit bytes is accepted.
        if (output.size() + read > limit) throw new IOException("Response too large");
        output.write(buffer, 0, read);
      }
      return output.toByteArray();
    }
  }

  static void extract(File archive, File destination) throws IOException {
    // The trailing separator stops a sibling such as "/data/web2" from passing a prefix check
    // meant for "/data/web".
    String root = destination.getCanonicalPath() + File.separator;
    Set<String> names = new HashSet<>();
    byte[] buffer = new byte[16 * 1024];
    try (ZipFile zip = new ZipFile(archive)) {
      // A valid archive has between 7 entries (the REQUIRED count) and 3500 entries.
      if (zip.size() < REQUIRED.length || zip.size() > MAX_ENTRIES) {
        throw new IOException("Invalid number of entries");
      }
      Enumeration<? extends ZipEntry> entries = zip.entries();
      long total = 0L;
      while (entries.hasMoreElements()) {
        ZipEntry entry = entries.nextElement();
        String name = entry.getName();
        boolean directory = entry.isDirectory();
        // Zip directory names end in "/". Stripping it lets allows see "mobile-app" and lets the
        // set catch a duplicate.
        if (directory) name = name.substring(0, name.length() - 1);
        if (!allows(name, directory) || !names.add(name)) {
          throw new IOException("Invalid entry name");
        }
        File target = new File(destination, name);
        if (!target.getCanonicalPath().startsWith(root)) {
          throw new IOException("Invalid entry path");
        }
        if (directory) {
          mkdir(target);
          continue;
        }
        // getSize returns -1 when the size is unknown, and that is rejected. HOME may be at most 1
        // MiB, other files 16 MiB, and all files together 200 MiB.
        long declared = entry.getSize();
        long limit = name.equals(HOME) ? MAX_HTML_BYTES : MAX_FILE_BYTES;
        if (declared < 0 || declared > limit || total + declared > MAX_TREE_BYTES) {
          throw new IOException("Archive too large");
        }
        mkdir(target.getParentFile());
        long copied = 0L;
        CRC32 checksum = new CRC32();
        try (InputStream input = zip.getInputStream(entry);
            FileOutputStream output = new FileOutputStream(target)) {
          int read;
          while ((read = input.read(buffer)) != -1) {
            copied += read;
            // Reading stops as soon as the data exceeds the size in the header, so a false size
            // cannot push writes past the limits checked above.
            if (copied > declared) {
              throw new IOException("Archive entry length mismatch");
            }
            checksum.update(buffer, 0, read);
            output.write(buffer, 0, read);
          }
          // Syncing forces the bytes to storage before the file is closed.
          output.getFD().sync();
        }
        // Short data or a CRC that differs from the header rejects the whole archive.
        if (copied != declared || checksum.getValue() != entry.getCrc()) {
          throw new IOException("Incomplete entry");
        }
        total += copied;
      }
    }
    if (!isComplete(destination)) throw new IOException("Bundle is missing app files");
    // Fails if the extracted home page has no head to inject the native transport into.
    nativeHome(new FileInputStream(new File(destination, HOME)));
  }

  /**
   * An existing directory counts as success. Failure is reported only when the directory is absent
   * and mkdirs cannot create it.
   */
  private static void mkdir(File directory) throws IOException {
    if (!directory.isDirectory() && !directory.mkdirs()) {
      throw new IOException("Cannot create bundle directory");
    }
  }
}
