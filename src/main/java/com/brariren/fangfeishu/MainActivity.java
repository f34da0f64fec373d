/*
 * Hosts one WebView that shows a packaged HTML page from a fixed HTTPS origin and lets that page
 * read and change the API origin it should use. onCreate restricts the WebView settings, installs
 * a JavaScript bridge and a client that serves only asset URLs under one path, then loads the
 * start page. The bridge reads the origin through getApiOrigin and opens an edit dialog on the UI
 * thread. Both the read path and the save path validate through normalizeApiOrigin, which accepts
 * only bare HTTPS origins on syntactically public DNS names. The chosen origin is kept in private
 * SharedPreferences across launches.
 */
package com.brariren.fangfeishu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewClientCompat;

import java.net.URI;
import java.util.Locale;

public final class MainActivity extends Activity {
    private static final String PREFERENCES_NAME = "fang_feishu_connection";
    private static final String API_ORIGIN_KEY = "api_origin";
    private static final String DEFAULT_API_ORIGIN = BuildConfig.DEFAULT_API_ORIGIN;
    private static final String APP_ASSET_SCHEME = "https";
    private static final String APP_ASSET_HOST = "appassets.androidplatform.net";
    private static final String APP_ASSET_PATH_PREFIX = "/assets/mobile/";
    private static final String APP_START_URL = "https://appassets.androidplatform.net/assets/mobile/index.html";
    /**
     * Only the last label of a host is compared with these words, so "api.local" is rejected while
     * "local.com" passes.
     */
    private static final String[] NON_PUBLIC_HOST_SUFFIXES = {
        "localhost", "local", "internal", "intranet", "home", "lan", "test", "invalid", "example"
    };

    /**
     * Created in onCreate and set to null in onDestroy, which is why onBackPressed and onDestroy
     * check it for null.
     */
    private WebView webView;
    private SharedPreferences preferences;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.rgb(245, 246, 248));
        // Dark status bar icons on the light status bar background.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        // This must be assigned before the page loads, because bridge calls reach getApiOrigin,
        // which reads it.
        preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setGeolocationEnabled(false);
        settings.setSafeBrowsingEnabled(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);
        // Exposes the bridge to page scripts as the global FangNative object; its methods run on a
        // WebView thread, not the UI thread.
        webView.addJavascriptInterface(new NativeBridge(), "FangNative");
        webView.setWebViewClient(new LocalAssetWebViewClient(this));
        // Remote debugging follows the installed app's debuggable flag, not BuildConfig.DEBUG.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        setContentView(webView);
        // WebViewAssetLoader serves only packaged files under a fixed HTTPS origin.
        webView.loadUrl(APP_START_URL);
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // The bridge is detached before destroy, so the page can no longer call into the
            // activity while teardown runs.
            webView.removeJavascriptInterface("FangNative");
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Every read re-runs normalizeApiOrigin, so a stored value that fails validation is deleted
     * and the default is returned. An absent or empty value takes the same path because it has no
     * https scheme.
     */
    private String getApiOrigin() {
        String saved = preferences.getString(API_ORIGIN_KEY, "");
        String normalized = normalizeApiOrigin(saved);
        if (!normalized.isEmpty()) {
            return normalized;
        }
        // Discard a missing or invalid stored value and fall back to the default endpoint.
        preferences.edit().remove(API_ORIGIN_KEY).apply();
        return DEFAULT_API_ORIGIN;
    }

    private void showApiSettings() {
        final EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        input.setSelectAllOnFocus(false);
        input.setText(getApiOrigin());

        final AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.api_settings_title)
            .setMessage(R.string.api_settings_message)
            .setView(input)
            .setNegativeButton(R.string.api_settings_cancel, null)
            .setPositiveButton(R.string.api_settings_save, null)
            .create();
        // The positive button exists only once the dialog is shown, so its click handler is
        // replaced here. This keeps the dialog open with an error on invalid input instead of
        // dismissing on every click.
        dialog.setOnShowListener(shown -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(saveView -> {
            String candidate = String.valueOf(input.getText()).trim();
            String normalized = normalizeApiOrigin(candidate);
            if (normalized.isEmpty()) {
                input.setError(getString(R.string.api_settings_invalid));
                return;
            }
            preferences.edit().putString(API_ORIGIN_KEY, normalized).apply();
            dialog.dismiss();
            // Drops cached resources and restarts the start page, so its scripts run again and can
            // read the new origin.
            webView.clearCache(true);
            webView.loadUrl(APP_START_URL);
        }));
        dialog.show();
    }

    private String normalizeApiOrigin(String value) {
        try {
            URI uri = new URI(String.valueOf(value).trim());
            String scheme = uri.getScheme();
            String host = uri.getHost();
            String path = uri.getRawPath();
            if (!"https".equalsIgnoreCase(scheme)
                || host == null
                || uri.getRawUserInfo() != null
                || uri.getRawQuery() != null
                || uri.getRawFragment() != null
                || (path != null && !path.isEmpty() && !"/".equals(path))
                || uri.getPort() == 0
                || uri.getPort() == 8080
                || !isPublicDnsHost(host)) {
                return "";
            }
            // getPort is -1 when no port is written, so a port is appended only when given
            // explicitly.
            String portPart = uri.getPort() >= 0 ? (":" + uri.getPort()) : "";
            return "https://" + host.toLowerCase(Locale.ROOT) + portPart;
        } catch (Exception error) {
            return "";
        }
    }

    /**
     * Checks syntax only and does no DNS lookup. The host must be at most 253 characters, have no
     * leading or trailing dot, and contain no colon, which rules out bracketed IPv6 literals. It
     * needs at least two labels of 1–63 letters, digits or inner hyphens.
     */
    private static boolean isPublicDnsHost(String host) {
        String normalized = host.toLowerCase(Locale.ROOT);
        if (normalized.length() > 253 || normalized.startsWith(".") || normalized.endsWith(".") || normalized.contains(":")) {
            return false;
        }
        String[] labels = normalized.split("\\.");
        if (labels.length < 2) {
            return false;
        }
        boolean numericOnly = true;
        for (String label : labels) {
            if (label.isEmpty() || label.length() > 63 || !label.matches("[a-z0-9](?:[a-z0-9-]*[a-z0-9])?")) {
                return false;
            }
            numericOnly &= label.matches("\\d+");
        }
        if (numericOnly) {
            return false;
        }
        // The top-level label must start with a letter, so "foo.123a" fails here even though each
        // of its labels passed above.
        String tld = labels[labels.length - 1];
        if (!tld.matches("[a-z](?:[a-z0-9-]*[a-z0-9])?")) {
            return false;
        }
        for (String blocked : NON_PUBLIC_HOST_SUFFIXES) {
            if (blocked.equals(tld)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Page scripts call these methods off the UI thread. getApiBase reads preferences directly,
     * while openApiSettings posts to the UI thread because the dialog must be built there.
     */
    private final class NativeBridge {
        @JavascriptInterface
        public String getApiBase() {
            return getApiOrigin();
        }

        @JavascriptInterface
        public void openApiSettings() {
            runOnUiThread(MainActivity.this::showApiSettings);
        }
    }

    /**
     * Sees every subresource request and navigation. Asset URLs are answered from the app's
     * assets. Other requests get null and are loaded by the WebView itself, while navigations away
     * from the asset path are cancelled.
     */
    private static final class LocalAssetWebViewClient extends WebViewClientCompat {
        private final WebViewAssetLoader assetLoader;

        LocalAssetWebViewClient(Context context) {
            // The handler is mounted at "/assets/", so "/assets/mobile/index.html" maps to the
            // asset file "mobile/index.html".
            assetLoader = new WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(context))
                .build();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            Uri url = request.getUrl();
            return isAllowedAppAssetUrl(url) ? assetLoader.shouldInterceptRequest(url) : null;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            Uri uri = Uri.parse(url);
            return isAllowedAppAssetUrl(uri) ? assetLoader.shouldInterceptRequest(uri) : null;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning true cancels the navigation, so links and redirects can only move within
            // the asset path.
            return !isAllowedAppAssetUrl(request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return !isAllowedAppAssetUrl(Uri.parse(url));
        }

        private static boolean isAllowedAppAssetUrl(Uri uri) {
            if (uri == null) {
                return false;
            }
            String path = uri.getPath();
            return APP_ASSET_SCHEME.equalsIgnoreCase(uri.getScheme())
                && APP_ASSET_HOST.equalsIgnoreCase(uri.getHost())
                && uri.getPort() == -1
                && uri.getEncodedQuery() == null
                && uri.getEncodedFragment() == null
                && path != null
                && path.startsWith(APP_ASSET_PATH_PREFIX)
                && !path.contains("..");
        }
    }
}
