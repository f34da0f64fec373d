/*
 * Robolectric tests that start MainActivity and check its WebView settings, the URL lock in its
 * WebViewClient, the FangNative bridge that reads and edits the API origin, back navigation and
 * teardown. Tests reach the WebView through Start.webViewOf and call bridge methods by reflection
 * through callBridge. Settings tests drive the AlertDialog that openApiSettings shows, idling the
 * main looper after each bridge call or click so that queued work runs before any assertion. The
 * saved origin lives in the "fang_feishu_connection" preferences under "api_origin", which the
 * tests read and write directly.
 */
package com.brariren.fangfeishu;

import static com.brariren.fangfeishu.Start.callBridge;
import static com.brariren.fangfeishu.Start.servedPage;
import static com.brariren.fangfeishu.Start.webViewOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The refused URLs in the lock test are built as variants of this one allowed URL.
     */
    private static final String PAGE = "https://appassets.androidplatform.net/assets/mobile/index.html";
    /**
     * getApiBase returns this when no valid origin is saved, and the dialog starts filled with it.
     */
    private static final String DEFAULT = "https://api.service.example";

    /**
     * Same preferences file the activity uses, so a test can seed a value before launch or check
     * what was saved or removed.
     */
    private final SharedPreferences preferences = RuntimeEnvironment.getApplication()
        .getSharedPreferences("fang_feishu_connection", Context.MODE_PRIVATE);

    /**
     * setup runs create, start and resume, as Android would.
     */
    private static WebView launch() {
        return webViewOf(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /**
     * Every method of the proxy answers with the parsed Uri, so it stands for a request only
     * through getUrl.
     */
    private static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
            new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    /**
     * Idling the main looper runs any work the bridge call queued before the latest dialog is
     * read; that dialog's custom view is the origin field.
     */
    private static EditText openSettings(WebView webView) throws Exception {
        callBridge(webView, "openApiSettings");
        shadowOf(Looper.getMainLooper()).idle();
        return (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    }

    /**
     * Idling after the click lets the button's handler finish before the caller asserts.
     */
    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A rejected origin leaves the dialog open, so callers can save again through the same field.
     */
    private static void save(EditText input, String text) {
        input.setText(text);
        click(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void launchBuildsLockedDownWebViewAndLoadsPackagedPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = webViewOf(activity);
        WebSettings settings = webView.getSettings();

        assertEquals(Color.rgb(245, 246, 248), activity.getWindow().getStatusBarColor());
        assertTrue(settings.getJavaScriptEnabled());
        assertFalse(settings.getAllowFileAccess());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void packagedPageIsServedAndUsesTheBridge() throws Exception {
        // The body is what the client returns for PAGE, read as UTF-8; it must name both bridge
        // methods.
        String html = servedPage(launch(), PAGE);

        assertTrue(html.contains("FangNative.getApiBase()"));
        assertTrue(html.contains("FangNative.openApiSettings()"));
    }

    @Test
    public void assetLockServesTheMobileSubtreeOnly() {
        WebView webView = launch();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Allowed means a non-null response from interception and false from override, so the
        // WebView loads it itself.
        assertNotNull(client.shouldInterceptRequest(webView, request(PAGE)));
        assertFalse(client.shouldOverrideUrlLoading(webView, PAGE));
        assertFalse(client.shouldOverrideUrlLoading(webView, request(PAGE)));

        // Each URL differs from PAGE in one part: scheme, host, an explicit 443 port, query,
        // fragment, a path outside mobile, or a dot segment, so even forms naming the same
        // resource are refused.
        String[] refused = {
            "http://appassets.androidplatform.net/assets/mobile/index.html",
            "https://other.example.com/assets/mobile/index.html",
            "https://appassets.androidplatform.net:443/assets/mobile/index.html",
            PAGE + "?debug=1",
            PAGE + "#top",
            "https://appassets.androidplatform.net/assets/index.html",
            "https://appassets.androidplatform.net/assets/mobile/../mobile/index.html",
        };
        // Both the string and the request overloads must refuse: null from interception, true from
        // override.
        for (String url : refused) {
            assertNull(url, client.shouldInterceptRequest(webView, url));
            assertNull(url, client.shouldInterceptRequest(webView, request(url)));
            assertTrue(url, client.shouldOverrideUrlLoading(webView, url));
            assertTrue(url, client.shouldOverrideUrlLoading(webView, request(url)));
        }
    }

    @Test
    public void apiBaseIsTheSavedOriginElseTheDefaultDroppingAnInvalidOne() throws Exception {
        // commit writes synchronously, so the value is in place before the activity starts.
        preferences.edit().putString("api_origin", "https://api.saved.com").commit();
        WebView webView = launch();
        assertEquals("https://api.saved.com", callBridge(webView, "getApiBase"));

        // Changed after launch, so getApiBase reads the preference on each call; an invalid saved
        // value yields DEFAULT and is deleted.
        preferences.edit().putString("api_origin", "http://api.saved.com").commit();
        assertEquals(DEFAULT, callBridge(webView, "getApiBase"));
        assertFalse(preferences.contains("api_origin"));
    }

    @Test
    public void settingsDialogRefusesInvalidInputThenSavesAndReloads() throws Exception {
        WebView webView = launch();
        EditText input = openSettings(webView);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(DEFAULT, input.getText().toString());

        // Rejection keeps the dialog showing and sets the error text on the field.
        save(input, "http://api.new.com");
        assertTrue(dialog.isShowing());
        assertEquals("This is not a public HTTPS origin.", String.valueOf(input.getError()));

        webView.loadUrl("about:blank"); // so that the reload after Save shows
        save(input, "https://api.new.com");
        assertFalse(dialog.isShowing());
        assertEquals("https://api.new.com", callBridge(webView, "getApiBase"));
        // A successful save clears the cache and reloads PAGE.
        assertTrue(shadowOf(webView).wasClearCacheCalled());
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void settingsDialogCancelClosesWithoutSaving() throws Exception {
        openSettings(launch()).setText("https://api.new.com");
        // Cancel closes the dialog, and the typed origin is never stored.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(preferences.contains("api_origin"));
    }

    @Test
    public void settingsRefuseEachNonPublicOrNonBareOrigin() throws Exception {
        EditText input = openSettings(launch());
        // Refused in turn: plain HTTP, user info, query, fragment, path, port 0, port 8080, IPv4
        // and IPv6 literals, localhost, an .internal name, a trailing dot, and a 64-character
        // label, one over the DNS limit of 63.
        String[] refused = {
            "http://api.new.com", "https://user@api.new.com", "https://api.new.com?tenant=1",
            "https://api.new.com#top", "https://api.new.com/v1", "https://api.new.com:0",
            "https://api.new.com:8080", "https://203.0.113.7", "https://[2001:db8::1]", "https://localhost",
            "https://api.corp.internal", "https://api.new.com.", "https://" + "a".repeat(64) + ".com",
        };
        // Each rejected save leaves the dialog open, so the loop reuses one field and checks that
        // nothing was stored.
        for (String origin : refused) {
            save(input, origin);
            assertFalse(origin, preferences.contains("api_origin"));
        }
    }

    @Test
    public void settingsStoreTheNormalizedOrigin() throws Exception {
        WebView webView = launch();
        save(openSettings(webView), " HTTPS://API.New.COM/ ");
        assertEquals("https://api.new.com", preferences.getString("api_origin", null));
        // A fresh dialog each time; port 8443 is kept, although 8080 is refused above.
        save(openSettings(webView), "https://api.new.com:8443");
        assertEquals("https://api.new.com:8443", preferences.getString("api_origin", null));
    }

    @Test
    public void backGoesBackInTheWebViewElseLeaves() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView webView = shadowOf(webViewOf(activity));

        // While the WebView can go back, Back calls goBack once and the activity stays open.
        webView.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, webView.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // With no history, Back finishes the activity.
        webView.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void teardownRemovesBridgeAndDestroysWebView() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowWebView webView = shadowOf(webViewOf(controller.get()));
        webView.setCanGoBack(true);

        // Going through pause and stop to destroy must remove the bridge and destroy the WebView.
        controller.pause().stop().destroy();
        assertNull(webView.getJavascriptInterface("FangNative"));
        assertTrue(webView.wasDestroyCalled());

        // canGoBack was still true, yet Back after destroy makes no goBack call.
        controller.get().onBackPressed();
        assertEquals(0, webView.getGoBackInvocations());
    }
}
