/*
 * Shares report PDFs and PNGs with other apps through content URIs. prepare first deletes cache
 * files older than a day, then writes the bytes under a random 32-hex-digit prefix and builds a
 * URI of the form report/capability/filename. reportFile maps such a URI back to that file after
 * strict shape checks. The provider methods look the file up on every call and refuse anything
 * missing or past the share window, so a URI stops working once its file is discarded or expires.
 * Only reading is supported; insert, update and delete throw.
 */
package ir.valsano.app;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/** Shares reports by streaming private cache files through a revocable content URI. */
public final class ReportShareProvider extends ContentProvider {
    /**
     * 24 hours, 86,400,000 ms; files this old are deleted by prepare and refused by the provider.
     */
    private static final long SHARE_WINDOW_MS = 24L * 60L * 60L * 1000L;
    private static final String PDF_TYPE = "application/pdf";
    private static final String PNG_TYPE = "image/png";
    private static final String REPORTS = "report";
    /**
     * Leading bytes a file of each type must start with, compared by hasHeader.
     */
    private static final byte[] PDF_HEADER = {'%', 'P', 'D', 'F', '-'};
    private static final byte[] PNG_HEADER = {
            (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'
    };

    /**
     * Built from the package name; reportFile rejects URIs with any other authority.
     */
    private static String authority(Context context) {
        return context.getPackageName() + ".report-share";
    }

    /**
     * Accepts 1 to 96 letters, digits, dots, underscores or hyphens, with a letter or digit first,
     * so no slash or leading dot can appear. The type comes from the extension in any case:
     * "Summary.PDF" gives the PDF type and "notes.txt" gives null.
     */
    static String mimeTypeForFilename(String filename) {
        if (filename == null || !filename.matches("[a-zA-Z0-9][a-zA-Z0-9._-]{0,95}")) return null;
        String lower = filename.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".pdf")) return PDF_TYPE;
        if (lower.endsWith(".png")) return PNG_TYPE;
        return null;
    }

    /**
     * True only when mime is one of the two types and bytes begins with that type's header;
     * unknown types and shorter arrays give false.
     */
    static boolean hasHeader(String mime, byte[] bytes) {
        byte[] expected = PNG_TYPE.equals(mime) ? PNG_HEADER
                : PDF_TYPE.equals(mime) ? PDF_HEADER : null;
        if (expected == null || bytes.length < expected.length) return false;
        for (int i = 0; i < expected.length; i++) {
            if (bytes[i] != expected[i]) return false;
        }
        return true;
    }

    /** Store the bytes in private storage and return a revocable URI. */
    static Uri prepare(Context context, String filename, byte[] bytes) throws IOException {
        if (mimeTypeForFilename(filename) == null) throw new IOException("Invalid report filename");
        File directory = directory(context);
        // The second isDirectory check covers mkdirs returning false because the directory
        // appeared in between.
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("Could not create report cache");
        }
        // Expired files are pruned on each prepare call, and failed deletes are ignored.
        File[] existing = directory.listFiles();
        if (existing != null) {
            for (File stale : existing) {
                if (expired(stale)) stale.delete();
            }
        }
        // The 32 random hex digits keep names unique even when filenames repeat, and a caller must
        // know them to reach the file.
        String capability = UUID.randomUUID().toString().replace("-", "");
        File file = new File(directory, capability + "-" + filename);
        // createNewFile fails instead of overwriting an existing name.
        if (!file.createNewFile()) throw new IOException("Could not allocate report cache file");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch (IOException | SecurityException e) {
            file.delete();
            throw e;
        }
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(authority(context))
                .appendPath(REPORTS)
                .appendPath(capability)
                .appendPath(filename)
                .build();
    }

    /**
     * Deleting the file revokes its URI at once; URIs that fail the shape checks are ignored.
     */
    static void discard(Context context, Uri uri) {
        File file = reportFile(context, uri);
        if (file != null) file.delete();
    }

    private static File directory(Context context) {
        return new File(context.getCacheDir(), "shared-reports");
    }

    /**
     * lastModified is 0 for a missing file, so such a file counts as expired.
     */
    private static boolean expired(File file) {
        return System.currentTimeMillis() - file.lastModified() >= SHARE_WINDOW_MS;
    }

    /**
     * Returns null unless the URI has exactly the shape prepare builds: content scheme, this
     * authority, no query or fragment, and the segments report, 32 lowercase hex digits and a
     * valid filename. The filename pattern keeps the path inside the cache directory.
     */
    private static File reportFile(Context context, Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                || !authority(context).equals(uri.getAuthority()) || uri.getQuery() != null
                || uri.getFragment() != null || segments.size() != 3
                || !REPORTS.equals(segments.get(0))
                || !segments.get(1).matches("[0-9a-f]{32}")
                || mimeTypeForFilename(segments.get(2)) == null) return null;
        return new File(directory(context), segments.get(1) + "-" + segments.get(2));
    }

    /**
     * The file must also exist and still be inside the share window.
     */
    private File findReport(Uri uri) {
        File file = reportFile(getContext(), uri);
        return file != null && file.isFile() && !expired(file) ? file : null;
    }

    @Override public String getType(Uri uri) {
        File file = findReport(uri);
        return file == null ? null : mimeTypeForFilename(uri.getLastPathSegment());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = findReport(uri);
        // Only mode "r" is accepted; any other mode is refused the same way as a missing report.
        if (file == null || !"r".equals(mode)) throw new FileNotFoundException("Report unavailable");
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // A null projection returns the display name and size columns.
        String[] columns = projection != null ? projection :
                new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        // An unknown or expired URI gives an empty cursor rather than null.
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        File file = findReport(uri);
        if (file != null) {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                // The display name is the filename without the random prefix; unrecognised columns
                // stay null.
                if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) row[i] = uri.getLastPathSegment();
                if (OpenableColumns.SIZE.equals(columns[i])) row[i] = file.length();
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
    @Override public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
    /**
     * Nothing to set up, since all state lives in the cache files.
     */
    @Override public boolean onCreate() { return true; }
}
