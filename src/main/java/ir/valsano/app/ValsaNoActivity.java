package ir.valsano.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

public final class ValsaNoActivity extends Activity {
    private static final String ASSET_HOST = "appassets.androidplatform.net";
    private static final String HOME = "https://" + ASSET_HOST + "/index.html";
    private static final String RECEIPT_PAGE = HOME + "#account/access";
    private static final int MICROPHONE_REQUEST = 1202;
    private static final int STUDY_REMINDER_REQUEST = 1203;
    private static final int RECEIPT_REQUEST = 1204;
    private static final int CHROME_COLOR = Color.rgb(73, 44, 74);

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contentUpdater = new WebContentUpdater(this);
        binaryUpdater = new AppBinaryUpdater(this);
        activeContent = contentUpdater.retainCurrent();
        WebView.setWebContentsDebuggingEnabled(false);

        getWindow().setStatusBarColor(CHROME_COLOR);
        getWindow().setNavigationBarColor(CHROME_COLOR);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Keep the bars in the chrome color without a contrast scrim.
            getWindow().setStatusBarContrastEnforced(false);
            getWindow().setNavigationBarContrastEnforced(false);
        }

        frame = new FrameLayout(this);
        frame.setBackgroundColor(CHROME_COLOR);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            frame.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    Insets inset = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                    v.setPadding(inset.left, inset.top, inset.right, inset.bottom);
                    return WindowInsets.CONSUMED;
                }
            });
        }
        setContentView(frame);

        attachWebView(activeContent);

        if (savedInstanceState != null) pendingReminderTime = StudyReminder.validTime(savedInstanceState.getString(PENDING_REMINDER_TIME));
        WebBackForwardList restored = savedInstanceState == null ? null : web.restoreState(savedInstanceState);
        boolean reminderLaunch = StudyReminder.isOpenIntent(getIntent());
        if (restored == null || restored.getCurrentItem() == null
                || (reminderLaunch && isReminderLanding(restored.getCurrentItem().getUrl()))) {
            // Restored history is kept unless a reminder opens over one of the landing pages.
            web.loadUrl(reminderLaunch ? HOME + "#" + StudyReminder.route(this) : HOME);
        }
    }

    private void attachWebView(File retainedContent) {
        web = new WebView(this);
        web.setBackgroundColor(Color.rgb(247, 243, 252));

        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        // Media playback waits for a user gesture.
        settings.setMediaPlaybackRequiresUserGesture(true);
        web.setWebViewClient(new OfflineClient(retainedContent));
        web.setWebChromeClient(new StudyChromeClient(web));
        web.addJavascriptInterface(new CertificateBridge(), "Go2ChinaNative");
        accountBridge = new PrepAccountBridge(this, web, HOME);
        web.addJavascriptInterface(accountBridge, "Go2ChinaAccount");
        frame.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        StudyReminder.reconcile(this);
        notifyReminderChanged();
        // Apply an already verified bundle, then look for a newer one in the background.
        applyVerifiedContent();
        contentUpdater.checkInBackground(updateReady);
        binaryUpdater.checkInBackground(binaryUpdateReady);
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onStop() {
        // A microphone request still waiting for an answer is denied once the Activity stops.
        denyPendingMicrophone();
        super.onStop();
    }

    private static boolean isSafeLanding(String uri) {
        return HOME.equals(uri) || (HOME + "#home").equals(uri) || (HOME + "#account").equals(uri)
                || (HOME + "#reports").equals(uri) || (HOME + "#hsk").equals(uri)
                || (HOME + "#csca").equals(uri) || (HOME + "#tests").equals(uri)
                || (HOME + "#courses").equals(uri);
    }

    private static boolean isReminderLanding(String uri) {
        return isSafeLanding(uri) || (HOME + "#study").equals(uri)
                || (HOME + "#language/ja").equals(uri)
                || (HOME + "#language/ko").equals(uri) || (HOME + "#language/en").equals(uri);
    }

    private ValueCallback<Uri[]> pendingReceipt;

    private void applyVerifiedContent() {
        if (!resumed || switching) return;
        if (microphonePromptPending || pendingReminderTime != null || pendingDocument != null
                || pendingReceipt != null) return;
        if (web == null || !isSafeLanding(web.getUrl())) return;

        final File newContent = contentUpdater.retainCurrent();
        if (Objects.equals(newContent, activeContent)) {
            contentUpdater.releaseRetained(newContent);
            return;
        }

        // Ask the page whether it can be reloaded without losing work.
        final WebView expected = web;
        final String expectedUrl = expected.getUrl();
        switching = true;
        pendingContent = newContent;
        expected.evaluateJavascript(
                "typeof window.valsaNoNativeCanRefresh === 'function' && window.valsaNoNativeCanRefresh()",
                new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                if (!switching) return;
                switching = false;
                pendingContent = null;
                if (!resumed || microphonePromptPending || pendingReminderTime != null || pendingReceipt != null
                        || web != expected || !expectedUrl.equals(expected.getUrl()) || pendingDocument != null
                        || !"true".equals(value)) {
                    contentUpdater.releaseRetained(newContent);
                    return;
                }

                File oldContent = activeContent;
                disposeWebView();
                activeContent = newContent;
                attachWebView(activeContent);
                web.loadUrl(expectedUrl);
                contentUpdater.releaseRetained(oldContent);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        web.saveState(outState);
        // Keep a reminder time that is still waiting for the permission answer.
        if (pendingReminderTime != null) outState.putString(PENDING_REMINDER_TIME, pendingReminderTime);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A reminder tap opens its route while one of the landing pages is shown.
        if (StudyReminder.isOpenIntent(intent) && web != null
                && isReminderLanding(web.getUrl())) web.loadUrl(HOME + "#" + StudyReminder.route(this));
    }

    @Override
    public void onBackPressed() {
        if (web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        resumed = false;
        contentUpdater.removeListener(updateReady);
        switching = false;
        contentUpdater.releaseRetained(pendingContent);
        pendingContent = null;
        disposeWebView();
        contentUpdater.releaseRetained(activeContent);
        super.onDestroy();
    }

    private void disposeWebView() {
        denyPendingMicrophone();
        finishReceiptPicker(null);
        accountBridge.close();
        web.stopLoading();
        web.removeJavascriptInterface("Go2ChinaNative");
        web.removeJavascriptInterface("Go2ChinaAccount");
        if (web.getParent() instanceof ViewGroup) ((ViewGroup) web.getParent()).removeView(web);
        web.destroy();
        web = null;
    }

    private static boolean isDefaultHttps(Uri uri) {
        int port = uri.getPort();
        return "https".equals(uri.getScheme()) && uri.getUserInfo() == null
                && (port == -1 || port == 443);
    }

    private static boolean isAppAsset(Uri uri) {
        return isDefaultHttps(uri) && ASSET_HOST.equals(uri.getHost());
    }

    private static boolean isValsaNoSite(Uri uri) {
        return isDefaultHttps(uri) && "studyapp.example".equals(uri.getHost());
    }

    // The only network requests let through are fixed-name study audio files from the site.
    private static final Pattern SUPPLEMENTAL_AUDIO = Pattern.compile(
            "/mobile-app/study-audio/[a-f0-9]{16}\\.mp3");

    private static boolean isSupplementalAudioRequest(WebResourceRequest request) {
        Uri uri = request.getUrl();
        if (request.isForMainFrame() || !"GET".equals(request.getMethod()) || !isValsaNoSite(uri)) return false;
        String path = uri.getEncodedPath();
        return path != null && uri.getQuery() == null && uri.getFragment() == null
                && SUPPLEMENTAL_AUDIO.matcher(path).matches();
    }

    private static final List<String> RECEIPT_IMAGE_TYPES =
            Arrays.asList("image/jpeg", "image/png", "image/webp");
    private static final List<String> RECEIPT_IMAGE_EXTENSIONS =
            Arrays.asList(".jpg", ".jpeg", ".png", ".webp");

    private static boolean acceptsReceiptImages(WebChromeClient.FileChooserParams params) {
        if (params == null || params.getMode() != WebChromeClient.FileChooserParams.MODE_OPEN
                || params.isCaptureEnabled()) return false;
        String[] acceptedTypes = params.getAcceptTypes();
        if (acceptedTypes == null) return false;
        boolean acceptsImage = false;
        for (String acceptType : acceptedTypes) {
            if (acceptType == null) continue;
            for (String part : acceptType.split(",")) {
                String accepted = part.trim().toLowerCase(Locale.ROOT);
                if (accepted.isEmpty()) continue;
                if (!RECEIPT_IMAGE_TYPES.contains(accepted) && !RECEIPT_IMAGE_EXTENSIONS.contains(accepted)) {
                    return false;
                }
                acceptsImage = true;
            }
        }
        return acceptsImage;
    }

    private void finishReceiptPicker(Uri image) {
        ValueCallback<Uri[]> callback = pendingReceipt;
        pendingReceipt = null;
        if (callback != null) callback.onReceiveValue(image == null ? null : new Uri[]{image});
    }

    private boolean isReceiptPage() {
        return web != null && RECEIPT_PAGE.equals(web.getUrl());
    }

    private boolean microphonePromptPending;
    private PermissionRequest pendingMicrophone;

    private boolean isEmbeddedPage() {
        String uri = web == null ? null : web.getUrl();
        return uri != null && isAppAsset(Uri.parse(uri));
    }

    private void denyPendingMicrophone() {
        PermissionRequest request = pendingMicrophone;
        pendingMicrophone = null;
        if (request != null) request.deny();
    }

    private static boolean isMicrophoneRequest(PermissionRequest request) {
        Uri origin = request.getOrigin();
        String[] resources = request.getResources();
        return origin != null && isAppAsset(origin) && resources != null && resources.length == 1
                && PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resources[0]);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == STUDY_REMINDER_REQUEST) {
            String requestedTime = pendingReminderTime;
            pendingReminderTime = null;
            // Empty arrays mean the prompt was interrupted, so the stored choice stays.
            if (requestedTime != null && grantResults.length > 0) {
                boolean allowed = grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                StudyReminder.set(this, allowed, requestedTime);
            }
            notifyReminderChanged();
            return;
        }
        if (requestCode != MICROPHONE_REQUEST) return;
        microphonePromptPending = false;
        PermissionRequest request = pendingMicrophone;
        pendingMicrophone = null;
        if (request == null) return;
        boolean granted = permissions.length == 1 && Manifest.permission.RECORD_AUDIO.equals(permissions[0])
                && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && !isFinishing() && !isDestroyed() && isEmbeddedPage() && isMicrophoneRequest(request);
        if (granted) request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
        else request.deny();
    }

    private static String mediaType(String path) {
        String name = path.toLowerCase(Locale.ROOT);
        if (name.endsWith(".html")) return "text/html";
        if (name.endsWith(".css")) return "text/css";
        if (name.endsWith(".js") || name.endsWith(".mjs")) return "text/javascript";
        if (name.endsWith(".json")) return "application/json";
        if (name.endsWith(".webmanifest")) return "application/manifest+json";
        if (name.endsWith(".txt")) return "text/plain";
        if (name.endsWith(".svg")) return "image/svg+xml";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        if (name.endsWith(".webp")) return "image/webp";
        if (name.endsWith(".avif")) return "image/avif";
        if (name.endsWith(".gif")) return "image/gif";
        if (name.endsWith(".ico")) return "image/x-icon";
        if (name.endsWith(".woff2")) return "font/woff2";
        if (name.endsWith(".woff")) return "font/woff";
        if (name.endsWith(".ttf")) return "font/ttf";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".ogg")) return "audio/ogg";
        if (name.endsWith(".wav")) return "audio/wav";
        if (name.endsWith(".m4a")) return "audio/mp4";
        return "application/octet-stream";
    }

    private static WebResourceResponse plainResponse(int status, String reason) {
        return new WebResourceResponse("text/plain", "UTF-8", status, reason,
                Collections.<String, String>emptyMap(), new ByteArrayInputStream(reason.getBytes(StandardCharsets.UTF_8)));
    }

    private static WebResourceResponse rangedAudio(String mime, InputStream input, String rangeHeader) throws IOException {
        if (!rangeHeader.startsWith("bytes=")) {
            input.close();
            return plainResponse(416, "Range not satisfiable");
        }
        final byte[] data;
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int read; (read = source.read(buffer)) != -1; ) output.write(buffer, 0, read);
            data = output.toByteArray();
        }
        // Only a single byte range is served.
        int start;
        int end;
        try {
            String[] parts = rangeHeader.substring(6).split("-", -1);
            if (parts.length != 2) return plainResponse(416, "Range not satisfiable");
            if (parts[0].isEmpty()) {
                start = Math.max(0, data.length - Integer.parseInt(parts[1]));
                end = data.length - 1;
            } else {
                start = Integer.parseInt(parts[0]);
                end = parts[1].isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(parts[1]), data.length - 1);
            }
        } catch (NumberFormatException invalid) {
            return plainResponse(416, "Range not satisfiable");
        }
        if (start < 0 || start > end || start >= data.length) return plainResponse(416, "Range not satisfiable");
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept-Ranges", "bytes");
        headers.put("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        int length = end - start + 1;
        headers.put("Content-Length", Integer.toString(length));
        return new WebResourceResponse(mime, null, 206, "Partial Content", headers,
                new ByteArrayInputStream(data, start, length));
    }

    private final class OfflineClient extends WebViewClient {
        private final File release;

        OfflineClient(File retainedRelease) {
            release = retainedRelease;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (web == view) applyVerifiedContent();
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            if (web == view && isSafeLanding(url)) applyVerifiedContent();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            if (isAppAsset(uri)) return false;
            if (request.isForMainFrame() && isValsaNoSite(uri)) {
                try { startActivity(new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE)); }
                catch (ActivityNotFoundException noBrowser) { showMessage("روی این گوشی مرورگر در دسترس نیست."); }
            }
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            if (isSupplementalAudioRequest(request)) return null;
            Uri uri = request.getUrl();
            if (!isAppAsset(uri) || !"GET".equals(request.getMethod())) {
                return plainResponse(403, "Blocked");
            }
            String path = uri.getPath();
            if (path == null || "/".equals(path)) path = "/index.html";
            if (!path.startsWith("/") || path.contains("\\") || path.contains("\u0000")) {
                return plainResponse(404, "Not found");
            }
            for (String segment : path.substring(1).split("/", -1)) {
                if (segment.isEmpty() || ".".equals(segment) || "..".equals(segment)) {
                    return plainResponse(404, "Not found");
                }
            }
            final String assetPath = path.substring(1);
            String mime = mediaType(assetPath);
            String responseCharset = mime.startsWith("text/") || mime.equals("application/json") ? "UTF-8" : null;
            try {
                InputStream input = openLocalAsset(assetPath, release);
                if ("index.html".equals(assetPath)) input = new ByteArrayInputStream(WebContentBundle.nativeHome(input));
                Map<String, String> headers = new HashMap<>();
                headers.put("X-Content-Type-Options", "nosniff");
                headers.put("Cache-Control", "no-store");
                if (mime.startsWith("audio/")) {
                    // Audio may be requested as a byte range for seeking.
                    String range = null;
                    for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) {
                        if ("Range".equalsIgnoreCase(header.getKey())) range = header.getValue();
                    }
                    if (range != null) return rangedAudio(mime, input, range);
                    headers.put("Accept-Ranges", "bytes");
                    headers.put("Content-Length", Integer.toString(input.available()));
                }
                if (mime.equals("text/html")) {
                    headers.put("Permissions-Policy", "microphone=(self), camera=()");
                    headers.put("Content-Security-Policy",
                            "default-src 'self'; base-uri 'none'; frame-src 'none'; object-src 'none';"
                                    + " form-action 'none'; script-src 'self'; style-src 'self' 'unsafe-inline';"
                                    + " img-src 'self' data: blob:;"
                                    + " media-src 'self' data: blob: https://studyapp.example/mobile-app/study-audio/;"
                                    + " connect-src 'self' https://studyapp.example/mobile-app/study-audio/;");
                }
                return new WebResourceResponse(mime, responseCharset, 200, "OK", headers, input);
            } catch (IOException missing) {
                return plainResponse(404, "Not found");
            }
        }
    }

    private InputStream openLocalAsset(String assetPath, File release) throws IOException {
        if (WebContentBundle.NATIVE_TRANSPORT.equals(assetPath)) {
            return getAssets().open("mobile-app/account-transport.js");
        }
        // register.js is served empty inside the app.
        if ("mobile-app/register.js".equals(assetPath)) {
            return new ByteArrayInputStream(new byte[0]);
        }
        if (release == null) return getAssets().open(assetPath);
        String releasePath = "index.html".equals(assetPath) ? WebContentBundle.HOME : assetPath;
        if (!WebContentBundle.allows(releasePath, false)) throw new FileNotFoundException("Asset outside bundle");
        return new FileInputStream(new File(release, releasePath));
    }

    private static final int EXPORT_REQUEST = 1201;
    private static final int MAX_DOCUMENT_BYTES = 5 * 1024 * 1024;

    private FrameLayout frame;
    private WebView web;
    private AppBinaryUpdater binaryUpdater;
    private WebContentUpdater contentUpdater;
    private PrepAccountBridge accountBridge;
    private File activeContent;
    private File pendingContent;
    private boolean resumed;
    private boolean switching;
    private String pendingReminderTime;
    private static final String PENDING_REMINDER_TIME = "studyReminderTime";
    private byte[] pendingDocument;

    private final AtomicBoolean preparingShare = new AtomicBoolean();
    private final Runnable updateReady = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() { applyVerifiedContent(); }
            });
        }
    };
    private final Runnable binaryUpdateReady = new Runnable() {
        @Override
        public void run() { runOnUiThread(new Runnable() {
            @Override
            public void run() { notifyAndroidUpdateChanged(); }
        }); }
    };

    private static byte[] decodeDocument(String encoded) {
        // Base64 length bound for 5 MiB; the decoded length check below is authoritative.
        if (encoded == null || encoded.length() > 6_990_514) return null;
        try {
            byte[] value = Base64.decode(encoded, Base64.DEFAULT);
            return value.length > 0 && value.length <= MAX_DOCUMENT_BYTES ? value : null;
        } catch (IllegalArgumentException malformed) {
            return null;
        }
    }

    private void updateStudyReminder(boolean enabled, String requestedTime) {
        if (!resumed || isFinishing() || isDestroyed() || !isEmbeddedPage()) {
            notifyReminderChanged();
            return;
        }
        if (enabled && !StudyReminder.hasRuntimePermission(this)) {
            // The time waits for the system's answer to the notification prompt.
            if (pendingReminderTime != null) return;
            pendingReminderTime = requestedTime;
            try {
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, STUDY_REMINDER_REQUEST);
                return;
            } catch (IllegalStateException | SecurityException unavailable) {
                pendingReminderTime = null;
            }
        }
        pendingReminderTime = null;
        StudyReminder.set(this, enabled, requestedTime);
        notifyReminderChanged();
    }

    private void notifyReminderChanged() {
        if (!isEmbeddedPage()) return;
        web.evaluateJavascript("window.dispatchEvent(new CustomEvent('lingochin-reminder-change',{detail:"
                + StudyReminder.state(this) + "}))", null);
    }

    private void openReminderSettings() {
        if (!resumed || !isEmbeddedPage()) return;
        Intent intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
                : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getPackageName(), null));
        try { startActivity(intent); }
        catch (ActivityNotFoundException | SecurityException unavailable) {
            showMessage("می\u200cتونی اعلان\u200cهای لینگوچین رو از تنظیمات گوشی\u200cات تغییر بدی.");
        }
    }

    private void notifyAndroidUpdateChanged() {
        if (!resumed || !isEmbeddedPage()) return;
        web.evaluateJavascript("window.dispatchEvent(new Event('lingochin-android-update-change'))", null);
    }

    private void openAndroidUpdate() {
        if (!resumed || web == null) return;
        String page = web.getUrl();
        if (!HOME.equals(page) && !(HOME + "#home").equals(page) && !(HOME + "#account/settings").equals(page)) return;
        AppBinaryUpdater.Offer offer = binaryUpdater.offer();
        if (offer == null) return;
        if (offer.bazaar) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(offer.bazaarUri()))
                        .setPackage(AppBinaryUpdater.BAZAAR));
                return;
            } catch (ActivityNotFoundException | SecurityException fallback) {
                // Fall back to the browser page.
            }
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(offer.browserUri()))
                    .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException | SecurityException missingBrowser) {
            showMessage("لینک به\u200cروزرسانی باز نشد.");
        }
    }

    // Runs off the UI thread.
    private void prepareReportShare(final String authoritativeFilename, byte[] archive) {
        final Uri report;
        try { report = ReportShareProvider.prepare(this, authoritativeFilename, archive); }
        catch (IOException | SecurityException unavailable) {
            preparingShare.set(false);
            showMessage("فایل برای اشتراک\u200cگذاری آماده نشد.");
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() { openReportShare(authoritativeFilename, report); }
        });
    }

    private void openReportShare(String authoritativeFilename, Uri report) {
        preparingShare.set(false);
        if (!resumed || isFinishing() || isDestroyed() || !isEmbeddedPage()) {
            ReportShareProvider.discard(this, report);
            return;
        }
        Intent share = new Intent(Intent.ACTION_SEND)
                .setType(ReportShareProvider.mimeTypeForFilename(authoritativeFilename))
                .putExtra(Intent.EXTRA_STREAM, report)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.setClipData(ClipData.newRawUri(authoritativeFilename, report));
        try { startActivity(Intent.createChooser(share, "فایل رو به اشتراک بذار")); }
        catch (ActivityNotFoundException | SecurityException noShareTarget) {
            ReportShareProvider.discard(this, report);
            showMessage("روی این گوشی نمی\u200cتونی فایل رو به اشتراک بذاری.");
        }
    }

    public final class CertificateBridge {
        @JavascriptInterface
        public String androidUpdateOffer() {
            AppBinaryUpdater.Offer offer = binaryUpdater.offer();
            return offer == null ? "null" : offer.json();
        }

        @JavascriptInterface
        public void openAndroidUpdate() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() { ValsaNoActivity.this.openAndroidUpdate(); }
            });
        }

        @JavascriptInterface
        public String studyReminderState() {
            return StudyReminder.state(ValsaNoActivity.this);
        }

        @JavascriptInterface
        public void setStudyReminderContext(final String owner, final String preferredLanguage) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isEmbeddedPage()
                            && StudyReminder.setContext(ValsaNoActivity.this, owner, preferredLanguage)) {
                        notifyReminderChanged();
                    }
                }
            });
        }

        @JavascriptInterface
        public void setStudyReminder(final boolean enabled, String requestedTime) {
            final String time = StudyReminder.validTime(requestedTime);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (time == null) {
                        // An invalid time only refreshes the page's reminder state.
                        notifyReminderChanged();
                        return;
                    }
                    updateStudyReminder(enabled, time);
                }
            });
        }

        @JavascriptInterface
        public void openStudyReminderSettings() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() { ValsaNoActivity.this.openReminderSettings(); }
            });
        }

        @JavascriptInterface
        public boolean saveCertificate(String requestedName, String mime, String encoded) {
            if (requestedName == null || !requestedName.matches("[a-zA-Z0-9][a-zA-Z0-9._-]{0,95}")) return false;
            if (!"image/png".equals(mime) && !"image/jpeg".equals(mime) && !"application/pdf".equals(mime)) return false;
            final byte[] document = decodeDocument(encoded);
            if (document == null) return false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (pendingDocument != null) return;
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE).setType(mime)
                            .putExtra(Intent.EXTRA_TITLE, requestedName);
                    pendingDocument = document;
                    try { startActivityForResult(intent, EXPORT_REQUEST); }
                    catch (ActivityNotFoundException unavailable) {
                        pendingDocument = null;
                        showMessage("انتخاب محل ذخیره روی این گوشی باز نشد.");
                    }
                }
            });
            return true;
        }

        @JavascriptInterface
        public boolean shareCertificate(String requestedName, String mime, String encoded) {
            if (mime == null || !mime.equals(ReportShareProvider.mimeTypeForFilename(requestedName))) return false;
            final byte[] document = decodeDocument(encoded);
            if (document == null || !ReportShareProvider.hasHeader(mime, document)) return false;
            if (!preparingShare.compareAndSet(false, true)) return false;
            // Prepare the shared file off the bridge thread.
            new Thread(new Runnable() {
                @Override
                public void run() { prepareReportShare(requestedName, document); }
            }, "valsano-report-share").start();
            return true;
        }

        @JavascriptInterface
        public boolean supportsReceiptPicker() {
            return true;
        }
    }

    private Uri receiptImage(Intent result) {
        Uri data = result.getData();
        ClipData clip = result.getClipData();
        if (clip != null) {
            if (clip.getItemCount() != 1) return null;
            Uri clipUri = clip.getItemAt(0).getUri();
            if (data == null) data = clipUri;
            else if (!data.equals(clipUri)) return null;
        }
        if (data == null || !"content".equals(data.getScheme())) return null;
        String authority = data.getAuthority();
        if (authority == null || authority.isEmpty() || authority.indexOf('@') >= 0
                || authority.equals(getPackageName())
                || authority.startsWith(getPackageName() + ".")) return null;
        return data;
    }

    private void acceptReceiptResult(int resultCode, Intent result) {
        final ValueCallback<Uri[]> callback = pendingReceipt;
        if (callback == null) return;
        if (resultCode != Activity.RESULT_OK || result == null || !isReceiptPage()) {
            finishReceiptPicker(null);
            return;
        }
        final Uri image = receiptImage(result);
        if (image == null || checkUriPermission(image, Process.myPid(), Process.myUid(),
                Intent.FLAG_GRANT_READ_URI_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
            finishReceiptPicker(null);
            showMessage("این عکس باز نمی\u200cشه. یه عکس دیگه انتخاب کن.");
            return;
        }
        // Look up the image type off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String type;
                try {
                    type = getContentResolver().getType(image);
                } catch (RuntimeException unavailableProvider) {
                    type = null;
                }
                final boolean allowed = RECEIPT_IMAGE_TYPES.contains(type);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (pendingReceipt != callback) return;
                        boolean settled = isReceiptPage() && !isFinishing() && !isDestroyed();
                        finishReceiptPicker(allowed && settled ? image : null);
                        if (!allowed && settled) showMessage("برای رسیدت یه عکس با فرمت JPG، PNG یا WebP انتخاب کن.");
                    }
                });
            }
        }, "lingochin-receipt-picker").start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        if (requestCode == RECEIPT_REQUEST) { acceptReceiptResult(resultCode, result); return; }
        if (requestCode != EXPORT_REQUEST) return;
        final byte[] document = pendingDocument;
        pendingDocument = null;
        if (resultCode != Activity.RESULT_OK || result == null || document == null) return;
        final Uri destination = result.getData();
        if (destination == null || !"content".equals(destination.getScheme())) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (OutputStream output = getContentResolver().openOutputStream(destination, "w")) {
                    if (output == null) throw new IOException("No document stream");
                    output.write(document);
                } catch (IOException | SecurityException storageFailed) {
                    showMessage("گواهی ذخیره نشد. دوباره امتحان کن.");
                    return;
                }
                showMessage("گواهی\u200cات ذخیره شد.");
            }
        }, "valsano-certificate-export").start();
    }

    private void showMessage(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ValsaNoActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private final class StudyChromeClient extends WebChromeClient {
        private final WebView owner;

        StudyChromeClient(WebView webView) {
            owner = webView;
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
            if (owner != web || view != owner || !resumed || pendingReceipt != null || !isReceiptPage()
                    || !acceptsReceiptImages(params)) {
                callback.onReceiveValue(null);
                return true;
            }
            Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*")
                    .putExtra(Intent.EXTRA_MIME_TYPES,
                            RECEIPT_IMAGE_TYPES.toArray(new String[0]))
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            pendingReceipt = callback;
            try {
                startActivityForResult(picker, RECEIPT_REQUEST);
            } catch (ActivityNotFoundException | IllegalStateException | SecurityException unavailable) {
                finishReceiptPicker(null);
                showMessage("انتخاب عکس روی این گوشی باز نشد.");
            }
            return true;
        }

        // Only microphone capture requested by the app's own pages is granted; everything else is denied.
        @Override
        public void onPermissionRequest(PermissionRequest request) {
            if (owner != web || !resumed || !isEmbeddedPage()
                    || !isMicrophoneRequest(request)
                    || microphonePromptPending) { request.deny(); return; }
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) {
                request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                return;
            }
            pendingMicrophone = request;
            microphonePromptPending = true;
            try {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, MICROPHONE_REQUEST);
            } catch (IllegalStateException | SecurityException unavailable) {
                microphonePromptPending = false;
                denyPendingMicrophone();
            }
        }

        @Override
        public void onPermissionRequestCanceled(PermissionRequest request) {
            if (pendingMicrophone == request) pendingMicrophone = null;
        }
    }
}
