/*
 * Part of the page stand-in (PageConsole, and the tests that play the page): Robolectric's WebView
 * keeps only the last URL loaded; this shadow keeps every one, so no javascript: callback the app
 * gives the page is missed.
 */
package se.solrero.custSkanska;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    public static final List<String> loaded = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        synchronized (loaded) {
            // A real WebView runs javascript: URLs; this only records them.
            loaded.add(url);
        }
        super.loadUrl(url);
    }
}
