/*
 * Exercises App and the objects its WebView exposes to the page (NativeInterface commands,
 * NativeSocket and ScreenTimeout), along with the SMS receiver and appToolboxService. Each test
 * builds a fresh App in launch and reaches the page through App.globalView, so after an activity
 * is rebuilt the helpers read the newest WebView. The checks watch outside effects: started
 * activities and services, window flags, wake locks, stored preferences and the URLs loaded into
 * the WebView.
 */
package se.solrero.custSkanska;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import com.talrivel.addthingsservice.preferences.SharedPrefHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private ActivityController<App> controller;
    private App app;
    private Application application;

    @Before
    public void launch() {
        application = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(App.class).setup();
        app = controller.get();
    }

    private ShadowWebView page() {
        // App.globalView is read on each call, so this follows whichever App was built last.
        return shadowOf((WebView) App.globalView.getView());
    }

    private String command(String name, String parameters) {
        // Commands go through nativeCommand(name, parameters), the same entry point the page uses;
        // the result is "OK", "NOK" or a value.
        return ((NativeInterface) page().getJavascriptInterface("NativeInterface")).nativeCommand(name, parameters);
    }

    private Intent nextStarted() {
        // This takes the head of the started-activity queue, so several tests call it once first
        // to drop earlier starts and see only the command's effect.
        return shadowOf(application).getNextStartedActivity();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sendsAppToBackAndBringsItToFront() {
        // isAppInFront follows window focus, so the test sets focus by hand before each query.
        app.onWindowFocusChanged(true);
        assertEquals("true", command("isAppInFront", ""));
        assertEquals("OK", command("SendAppToBack", ""));
        assertTrue(shadowOf(app).isTaskMovedToBack());
        app.onWindowFocusChanged(false);
        assertEquals("false", command("isAppInFront", ""));
        nextStarted();
        assertEquals("OK", command("BringAppToFront", ""));
        Intent front = nextStarted();
        assertEquals(App.class.getName(), front.getComponent().getClassName());
        // The bring-to-front intent targets App with FLAG_ACTIVITY_REORDER_TO_FRONT set.
        assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    }

    @Test
    public void answersTheLastKnownLocationOnlyWithPermission() {
        // The answer is "NOK" both without the permission and with the permission but no fix yet.
        assertEquals("NOK", command("getLocation", ""));
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals("NOK", command("getLocation", ""));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.33);
        fix.setLongitude(18.06);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(App.LOCATION_SERVICE))
                .simulateLocation(fix);
        // The answer is "latitude,longitude", the reverse of the order in the backend's P.
        assertEquals("59.33,18.06", command("getLocation", ""));
    }

    @Test
    public void storesAHexKeyForTheLock() {
        // The argument is the MAC, a comma, then 32 hex digits in either case; "00".."0F" become
        // the bytes 0 to 15.
        assertEquals("OK", command("setHexKey", "AA:BB:CC:DD:EE:FF,000102030405060708090a0b0c0d0e0F"));
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15},
                SharedPrefHelper.readKey(app, "AA:BB:CC:DD:EE:FF"));
        // A key of 4 hex digits is rejected, and so is a string with no comma.
        assertEquals("NOK", command("setHexKey", "AA:BB:CC:DD:EE:FF,0102"));
        assertEquals("NOK", command("setHexKey", "no key"));
    }

    @Test
    public void kioskAndHomeButtonSettingsBringAppBack() {
        nextStarted();
        controller.userLeaving();
        // Leaving the app in normal mode starts nothing.
        assertNull(nextStarted());
        assertEquals("OK", command("KioskMode", "true"));
        controller.userLeaving();
        assertEquals(App.class.getName(), nextStarted().getComponent().getClassName());
        controller.pause().stop();
        // The kiosk flag is saved in the "appToolbox" preferences.
        assertTrue(application.getSharedPreferences("appToolbox", 0).getBoolean("KioskMode", false));

        command("KioskMode", "false");
        // DisableHomeButton alone, with kiosk off, also brings App back when the user leaves.
        assertEquals("OK", command("DisableHomeButton", "true"));
        controller.userLeaving();
        assertNotNull(nextStarted());
    }

    @Test
    public void fullscreenPowerButtonAndSaveStateSettingsApply() {
        assertEquals("OK", command("UseNativeSaveState", "true"));
        page().pushEntryToHistory("http://localhost:8080/orders.html");
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        // The new App is built from the saved bundle and reloads the page URL that was in history.
        Robolectric.buildActivity(App.class).setup(saved);
        assertEquals("http://localhost:8080/orders.html", page().getLastLoadedUrl());

        assertEquals("OK", command("Fullscreen", "true"));
        // Fullscreen takes effect in an App created after it is set.
        App full = Robolectric.buildActivity(App.class).setup().get();
        assertTrue((full.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        assertEquals("OK", command("PowerButton", "true"));
        application.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        // With PowerButton on, screen-off makes the app take a wake lock.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    @Config(shadows = RecordingWebView.class)
    public void nativeSocketPassesServerLinesToThePage() throws Exception {
        RecordingWebView.loaded.clear();
        NativeSocket socket = (NativeSocket) page().getJavascriptInterface("NativeSocket");
        assertEquals("False", socket.connectionStatus());
        // Port 0 lets the system pick a free port.
        try (ServerSocket server = new ServerSocket(0)) {
            assertEquals("OK", socket.openConnection("127.0.0.1", String.valueOf(server.getLocalPort())));
            Socket peer = server.accept();
            peer.setSoTimeout(5000);
            BufferedReader fromApp = new BufferedReader(new InputStreamReader(peer.getInputStream()));
            assertEquals("ping", fromApp.readLine()); // the timer's first ping, sent without the UI thread
            assertEquals("OK", socket.sendData("hello"));
            assertEquals("hello", fromApp.readLine());
            peer.getOutputStream().write("door open\ndoor closed\n".getBytes());
            peer.getOutputStream().flush();
            List<String> lines = new ArrayList<>();
            // Polls for up to 5 s; the list is rebuilt each round under the list's own lock
            // because the socket's reader adds to loaded from another thread.
            for (int i = 0; i < 100 && lines.size() < 2; i++) {
                Thread.sleep(50);
                idle();
                lines.clear();
                synchronized (RecordingWebView.loaded) {
                    for (String url : RecordingWebView.loaded) {
                        if (url.contains("NativeCallback('NativeSocket'")) lines.add(url);
                    }
                }
            }
            assertEquals(2, lines.size());
            // Each received line reaches the page as its own callback with the text in double
            // quotes.
            assertTrue(lines.get(0).contains("NativeCallback('NativeSocket','\"door open\"')"));
            assertTrue(lines.get(1).contains("NativeCallback('NativeSocket','\"door closed\"')"));
            assertEquals("True", socket.connectionStatus());
            assertEquals("OK", socket.closeConnection());
            assertEquals("False", socket.connectionStatus());
            peer.close();
        }
        // After the close, sendData fails, and so does opening a port that is not a number.
        assertTrue(socket.sendData("x").startsWith("NOK"));
        assertTrue(socket.openConnection("127.0.0.1", "not a port").startsWith("NOK"));
        socket.closeConnection();
    }

    private static byte[] smsPdu(String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        for (int b : new int[] {0x00, 0x04, 4, 0x81, 0x21, 0x43, 0, 0, 0x42, 0x10, 0x31, 0x21, 0x43, 0x65, 0x00}) {
            pdu.write(b);
        }
        // The length is the count of 7-bit characters, not the number of bytes that follow.
        pdu.write(text.length());
        int bits = 0;
        int septets = 0;
        for (char c : text.toCharArray()) {
            // Each character's low 7 bits go in at the current bit offset, and every full byte is
            // sent out; for "hi", 0x68 then (0x69 << 7) gives 0x34E8, so E8 is written and the
            // remaining 0x34 is written after the loop.
            septets |= (c & 0x7f) << bits;
            for (bits += 7; bits >= 8; bits -= 8, septets >>= 8) {
                pdu.write(septets & 0xff);
            }
        }
        if (bits > 0) {
            pdu.write(septets & 0xff);
        }
        return pdu.toByteArray();
    }

    private static Intent sms(String text) {
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // The receiver gets the PDU array under the "pdus" extra, as a single message.
        intent.putExtra("pdus", new Object[] {smsPdu(text)});
        return intent;
    }

    @Test
    public void smsCommandsReachThePageWhetherAppRunsOrNot() {
        String callback = "javascript:{try{appToolbox.Native.Callback.NativeCallback('SMS',\"zzz !replicate!\");}catch(errJavaCallback){}}";
        // An ordered broadcast delivers the SMS to the receiver as the system would.
        application.sendOrderedBroadcast(sms("zzz !replicate!"), null);
        idle();
        assertEquals(callback, page().getLastLoadedUrl());

        application.sendOrderedBroadcast(sms("hello"), null);
        idle();
        // "hello" is not passed on, so the last loaded URL is still the earlier callback.
        assertEquals(callback, page().getLastLoadedUrl());

        // With App destroyed, the next command SMS has to start App and set SMSReceiver.isSMSsent.
        controller.pause().stop().destroy();
        assertFalse(App.activeApp);
        nextStarted();
        application.sendOrderedBroadcast(sms("ZZZ !debug!"), null);
        idle();
        Intent started = nextStarted();
        assertTrue(SMSReceiver.isSMSsent);
        Robolectric.buildActivity(App.class, started).setup();
        WebView view = (WebView) App.globalView.getView();
        // Running the page-loaded callbacks is what delivers the pending SMS to the new page and
        // clears the flag.
        page().getWebViewClient().onPageStarted(view, page().getLastLoadedUrl(), null);
        page().getWebViewClient().onPageFinished(view, page().getLastLoadedUrl());
        assertTrue(page().getLastLoadedUrl().contains("NativeCallback('SMS',\"ZZZ !debug!\")"));
        assertFalse(SMSReceiver.isSMSsent);
    }

    @Test
    public void screenTimeoutHoldsTheLockUntilEveryOnIsMatched() {
        ScreenTimeout screen = (ScreenTimeout) page().getJavascriptInterface("ScreenTimeout");
        assertEquals("False", screen.screenStatus());
        // The calls are counted: after two ON calls the first OFF leaves the lock held, the second
        // releases it, and a third extra OFF leaves the status False.
        screen.setScreenON();
        screen.setScreenON();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        screen.setScreenOFF();
        assertEquals("True", screen.screenStatus());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        screen.setScreenOFF();
        screen.setScreenOFF();
        assertEquals("False", screen.screenStatus());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void appProtectLetsTheServiceRelaunchApp() throws Exception {
        assertEquals("OK", command("UseAppProtect", "true"));
        shadowOf(application).clearStartedServices();
        controller.pause().stop();
        Intent service = shadowOf(application).getNextStartedService();
        // With AppProtect on, stopping App starts appToolboxService.
        assertEquals(appToolboxService.class.getName(), service.getComponent().getClassName());
        nextStarted();
        Robolectric.buildService(appToolboxService.class, service).create().startCommand(0, 1);
        Intent relaunch = null;
        // Polls 40 times at 50 ms, up to 2 s, for the service to relaunch App.
        for (int i = 0; i < 40 && relaunch == null; i++) {
            Thread.sleep(50);
            relaunch = nextStarted();
        }
        assertEquals(App.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(relaunch.getBooleanExtra("fromService", false));
        // A relaunch with isFrontApp false moves App's task to the back.
        App behind = Robolectric.buildActivity(App.class, relaunch.putExtra("isFrontApp", false)).setup().get();
        assertTrue(shadowOf(behind).isTaskMovedToBack());

        command("UseAppProtect", "false");
        shadowOf(application).clearStartedServices();
        controller.restart().resume().pause().stop();
        // With AppProtect off, stopping App starts no service.
        assertNull(shadowOf(application).getNextStartedService());
    }

    @Test
    public void opensUrlsNavigationAndPdfs() throws Exception {
        nextStarted();
        command("intentUrl", "http://localhost/help");
        assertEquals("http://localhost/help", nextStarted().getDataString());
        command("googleNavigate", "Stockholm");
        assertEquals("google.navigation:q=Stockholm", nextStarted().getDataString());
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("%PDF-1.4 test"));
            // The PDF is downloaded in the background; the viewer intent shows up later, so it is
            // polled for.
            assertEquals("OK", command("viewPdf", server.url("/doc.pdf").toString()));
            Intent pdf = null;
            for (int i = 0; i < 100 && pdf == null; i++) {
                Thread.sleep(50);
                idle();
                pdf = nextStarted();
            }
            assertEquals("application/pdf", pdf.getType());
            // The download is opened as view.pdf with the application/pdf type.
            assertEquals("view.pdf", pdf.getData().getLastPathSegment());
        }
    }

    @Test
    public void refusedLocationPermissionShowsTheQuitDialog() {
        // App asks for fine location when it launches.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);
        app.onRequestPermissionsResult(9001, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(app.getString(R.string.location_perm_essential), dialog.getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Pressing the dialog's positive button finishes App.
        assertTrue(app.isFinishing());
    }
}
