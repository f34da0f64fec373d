package com.brariren.fangfeishu;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts MainActivity in Robolectric, its host, as Android would (create, start, resume) and prints
 * what it shows. The README's start command runs it; the test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    static WebView webViewOf(MainActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Calls a method of the FangNative bridge as the page's script does. */
    static Object callBridge(WebView webView, String method) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("FangNative");
        Method call = bridge.getClass().getMethod(method);
        call.setAccessible(true);
        return call.invoke(bridge);
    }

    /** The page that the activity's WebViewClient serves for a URL. */
    static String servedPage(WebView webView, String url) throws Exception {
        return new String(shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, url)
            .getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void start() throws Exception {
        WebView webView = webViewOf(Robolectric.buildActivity(MainActivity.class).setup().get());
        String url = shadowOf(webView).getLastLoadedUrl();
        Matcher title = Pattern.compile("<title>(.*)</title>").matcher(servedPage(webView, url));
        System.out.println("Loaded URL: " + url);
        System.out.println("Page title: " + (title.find() ? title.group(1) : "(none)"));
        System.out.println("API origin: " + callBridge(webView, "getApiBase"));
    }
}
