/*
 * Checks the launch path end to end under Robolectric. The splash activity, once its queued
 * main-looper work runs, starts App and finishes itself. App is then built from that same intent.
 * Its shared WebView must have loaded the local start page and registered four named JavaScript
 * bridges, and App.activeApp must be set.
 */
package se.solrero.custSkanska;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void splashScreenOpensAppWithStartPageAndBridges() throws Exception {
        SplashScreen splash = Robolectric.setupActivity(SplashScreen.class);
        // Real time passes first and then the main looper is idled, so work the splash screen
        // queued in that time runs before the next started intent is read.
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(App.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Building App from the splash screen's own intent tests the launch as it really happens,
        // not a default intent.
        ActivityController<App> controller = Robolectric.buildActivity(App.class, next).setup();
        App app = controller.get();
        ShadowWebView web = shadowOf((WebView) App.globalView.getView());
        assertEquals("http://localhost:8080/index.html", web.getLastLoadedUrl());
        for (String bridge : new String[] {"NativeInterface", "ScreenTimeout", "NativeSocket", "JavaScriptCallback"}) {
            assertNotNull(bridge, web.getJavascriptInterface(bridge));
        }
        assertTrue(App.activeApp);
    }
}
