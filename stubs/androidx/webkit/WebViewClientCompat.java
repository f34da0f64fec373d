/*
 * Stand-in for androidx.webkit's WebViewClientCompat, which only Google's registry serves and this
 * project's machines don't reach. MainActivity only extends it, so it adds nothing to WebViewClient.
 */
package androidx.webkit;

import android.webkit.WebViewClient;

public class WebViewClientCompat extends WebViewClient {
}
