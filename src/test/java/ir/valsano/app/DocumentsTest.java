/*
 * Tests how the native bridge saves and shares certificate files that the page hands over as
 * base64. A save starts a create-document request; once the user picks a destination, the decoded
 * bytes are written there and a toast confirms it. A share stores the file in the cache and offers
 * it through a chooser as a read-only content URI served by the report-share provider, and that
 * URI stops opening once the stored copy is a day old. awaitStarted idles until the Activity has
 * started something and peeks at it without consuming it.
 */
package ir.valsano.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {
    /**
     * The body is 20 ASCII bytes starting with a PDF header, and NO_WRAP keeps its base64 free of
     * line breaks.
     */
    static final byte[] PDF = "%PDF-1.4 certificate".getBytes(StandardCharsets.US_ASCII);
    static final String ENCODED = Base64.encodeToString(PDF, Base64.NO_WRAP);

    private final ValsaNoActivity activity = Robolectric.buildActivity(ValsaNoActivity.class).setup().get();
    private final ValsaNoActivity.CertificateBridge bridge = (ValsaNoActivity.CertificateBridge)
            shadowOf(LaunchTest.webOf(activity)).getJavascriptInterface("Go2ChinaNative");

    /** Waits until the Activity starts something, and returns it. */
    private Intent awaitStarted() throws InterruptedException {
        LaunchTest.idleUntil("a started activity", new BooleanSupplier() {
            @Override public boolean getAsBoolean() { return shadowOf(activity).peekNextStartedActivity() != null; }
        });
        return shadowOf(activity).peekNextStartedActivity();
    }

    @Test
    public void saveWritesTheBytesWhereTheUserChose() throws Exception {
        // A name with a path part and an empty payload are both refused before anything starts; a
        // plain name with content is accepted.
        assertFalse(bridge.saveCertificate("../cert.pdf", "application/pdf", ENCODED));
        assertFalse(bridge.saveCertificate("cert.pdf", "application/pdf", ""));
        assertTrue(bridge.saveCertificate("cert.pdf", "application/pdf", ENCODED));
        Intent save = awaitStarted();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        // The save request offers the certificate's name as the suggested file title.
        assertEquals("cert.pdf", save.getStringExtra(Intent.EXTRA_TITLE));

        Uri chosen = Uri.parse("content://documents.example/cert.pdf");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The output stream is registered for the chosen URI before the result arrives, so
        // whatever the Activity writes lands in written.
        shadowOf(activity.getContentResolver()).registerOutputStream(chosen, written);
        shadowOf(activity).receiveResult(save, Activity.RESULT_OK, new Intent().setData(chosen));
        // The write and its toast do not complete within receiveResult itself, so the test idles
        // until a toast appears before checking the text and the bytes.
        LaunchTest.idleUntil("a toast", new BooleanSupplier() {
            @Override public boolean getAsBoolean() { return ShadowToast.getLatestToast() != null; }
        });
        assertEquals("گواهی\u200cات ذخیره شد.", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(PDF, written.toByteArray());
    }

    @Test
    public void shareOffersAReadOnlyReportUri() throws Exception {
        // A png name with an image type is refused even though the payload is the same, while the
        // pdf one is accepted.
        assertFalse(bridge.shareCertificate("report.png", "image/png", ENCODED));
        assertTrue(bridge.shareCertificate("report.pdf", "application/pdf", ENCODED));
        Intent chooser = awaitStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared URI is the stream extra of the intent wrapped inside the chooser, and its
        // path holds 32 hex characters followed by the file name.
        Uri report = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT))
                .getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(report.toString(), report.toString().matches(
                "content://ir\\.valsano\\.lingochin\\.report-share/report/[0-9a-f]{32}/report\\.pdf"));

        ContentResolver resolver = activity.getContentResolver();
        assertEquals("application/pdf", resolver.getType(report));
        // A query returns one row with the display name and the size, which here is 20 bytes.
        try (Cursor row = resolver.query(report, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("report.pdf", row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(PDF.length, row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
        }
        try (InputStream input = resolver.openInputStream(report)) {
            assertArrayEquals(PDF, input.readAllBytes());
        }

        // No write mode is served, and after a day the report is gone.
        for (String mode : new String[]{"w", "rw", "wa"}) {
            try {
                // Each write mode must fail with FileNotFoundException.
                resolver.openFileDescriptor(report, mode);
                fail(mode);
            } catch (FileNotFoundException expected) {
                // Refused.
            }
        }
        // The cached copy is named after the URI's hex segment and the file name, which lets the
        // test age that copy directly.
        File stored = new File(activity.getCacheDir(), "shared-reports/"
                + report.getPathSegments().get(1) + "-report.pdf");
        // Moving its timestamp back by 86,400,000 ms, one day, makes the next open fail as
        // expired.
        assertTrue(stored.setLastModified(System.currentTimeMillis() - 86_400_000L));
        try {
            resolver.openInputStream(report);
            fail("expired");
        } catch (FileNotFoundException expected) {
            // Expired.
        }
    }
}
