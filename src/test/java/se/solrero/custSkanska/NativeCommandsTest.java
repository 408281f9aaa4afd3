/*
 * Drives NativeInterface.nativeCommand, the string-in, string-out bridge the page calls, against a
 * local MockWebServer and Robolectric shadows. Each test starts the server and a fresh App, takes
 * the bridge from the shared WebView and drains the start-activity queue, so only intents a
 * command starts are seen. Replies are "OK", "True"/"False", plain data, or "NOK" with a cause;
 * failures are produced with 4xx/5xx responses or a port with no listener.
 */
package se.solrero.custSkanska;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.util.Base64;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class NativeCommandsTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own server; enqueued
     * responses and recorded requests never carry over, and the server is shut down after each
     * test.
     */
    private final MockWebServer server = new MockWebServer();
    private NativeInterface page;
    private App app;
    private ShadowApplication shadowApp;

    @Before
    public void launch() throws Exception {
        server.start();
        app = Robolectric.buildActivity(App.class).setup().get();
        page = (NativeInterface) shadowOf((WebView) App.globalView.getView()).getJavascriptInterface("NativeInterface");
        shadowApp = shadowOf(app.getApplication());
        // Drains the intents App's own setup started, so later getNextStartedActivity calls see
        // only what the command under test starts; the loop body is empty because the call itself
        // pops one intent.
        while (shadowApp.getNextStartedActivity() != null) { }
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    private String url() {
        // Every call gives the same path; MockWebServer hands out enqueued responses in order, not
        // by path.
        return server.url("/x").toString();
    }

    /** A local address nothing listens on. */
    private static String deadUrl() throws Exception {
        // Port 0 lets the OS pick a free port, and closing the socket frees it again, so a
        // connection to it is refused with ConnectException instead of timing out.
        ServerSocket s = new ServerSocket(0);
        s.close();
        return "http://127.0.0.1:" + s.getLocalPort() + "/x";
    }

    @Test
    public void installAppDownloadsApkAndStartsInstaller() throws Exception {
        server.enqueue(new MockResponse().setBody("APK-BYTES"));
        // installApp downloads before it returns: when it answers OK, the installer intent has
        // already been started and the file it points at holds the served body.
        assertEquals("OK", page.nativeCommand("installApp", url()));
        Intent install = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The flag is tested bitwise because other flags may also be set on the intent.
        assertTrue((install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("APK-BYTES", new String(Files.readAllBytes(new File(install.getData().getPath()).toPath())));
    }

    @Test
    public void installKioskDownloadsFromKioskUrlSetting() throws Exception {
        server.enqueue(new MockResponse().setBody("KIOSK-APK"));
        // installKiosk takes no parameter; its URL comes from the KioskUrl preference, so that
        // must be set before the call.
        new AppPreference().setPreference("KioskUrl", server.url("/kiosk.apk").toString());
        assertEquals("OK", page.nativeCommand("installKiosk", ""));
        // The one-second timeout makes the test fail instead of hanging if no request arrives.
        RecordedRequest req = server.takeRequest(1, TimeUnit.SECONDS);
        assertEquals("GET /kiosk.apk", req.getMethod() + " " + req.getPath());
        Intent install = shadowApp.getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("KIOSK-APK", new String(Files.readAllBytes(new File(install.getData().getPath()).toPath())));
    }

    @Test
    public void autoUpdateFailsWithoutInstallerOnBadDownload() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        // A 404 comes back as an IOException message after "NOK: ", and an unreachable port as the
        // connect exception's class name; in neither case is an installer started.
        assertEquals("NOK: java.io.IOException: HTTP 404", page.nativeCommand("AutoUpdate", url()));
        assertTrue(page.nativeCommand("AutoUpdate", deadUrl()).startsWith("NOK: java.net.ConnectException"));
        assertNull(shadowApp.getNextStartedActivity());
    }

    @Test
    public void uploadPostsFileBase64() throws Exception {
        File file = File.createTempFile("upload", ".txt");
        FileOutputStream out = new FileOutputStream(file);
        out.write("hello, file".getBytes("UTF-8"));
        out.close();
        server.enqueue(new MockResponse());
        // The parameter is "filePath,url". The posted body is the file's bytes in Base64, decoded
        // here with flag 0 (Base64.DEFAULT).
        assertEquals("OK", page.nativeCommand("UpLoadBase64File", file.getPath() + "," + url()));
        RecordedRequest req = server.takeRequest();
        assertEquals("POST", req.getMethod());
        assertEquals("hello, file", new String(Base64.decode(req.getBody().readUtf8(), 0), "UTF-8"));
    }

    @Test
    public void uploadReportsMissingFileUnreachableServerAndRefusal() throws Exception {
        File file = File.createTempFile("upload", ".txt");
        // Appending .none names a file that does not exist. The temp file itself is empty, yet it
        // still reaches the server in the last case.
        assertTrue(page.nativeCommand("UpLoadBase64File", file.getPath() + ".none," + url())
                .startsWith("NOK: java.io.FileNotFoundException"));
        assertTrue(page.nativeCommand("UpLoadBase64File", file.getPath() + "," + deadUrl())
                .startsWith("NOK: java.net.ConnectException"));
        server.enqueue(new MockResponse().setResponseCode(500));
        // A server refusal is reported only as its status code, unlike the exception texts above.
        assertEquals("NOK: HTTP 500", page.nativeCommand("UpLoadBase64File", file.getPath() + "," + url()));
    }

    @Test
    public void printListAndPairAgainstPrintServer() throws Exception {
        server.enqueue(new MockResponse());
        // Responses are used in the order the three commands run: empty for Print, a JSON list for
        // getPrinters, empty for pairPrinter.
        server.enqueue(new MockResponse().setBody("[\"Zebra 1\"]"));
        server.enqueue(new MockResponse());
        // Print takes the server URL followed by three <item>-separated fields: context, a number,
        // and the HTML. Only context and html appear in the posted form checked below.
        assertEquals("OK", page.nativeCommand("Print", url() + "<item>label<item>3000<item><b>Hi, there</b>"));
        assertEquals("[\"Zebra 1\"]", page.nativeCommand("getPrinters", url()));
        // pairPrinter's parameter is "url,mac", and the MAC is posted as the form field mac.
        assertEquals("OK: pairPrinter", page.nativeCommand("pairPrinter", url() + ",00:11:22:33:44:55"));

        RecordedRequest print = server.takeRequest();
        assertEquals("POST", print.getMethod());
        // The body is URL-decoded before comparing, so the comma and angle brackets in the HTML
        // match however the form encoded them.
        assertEquals("context=label&html=<b>Hi, there</b>", URLDecoder.decode(print.getBody().readUtf8(), "UTF-8"));
        assertEquals("GET", server.takeRequest().getMethod());
        RecordedRequest pair = server.takeRequest();
        assertEquals("POST", pair.getMethod());
        assertEquals("mac=00:11:22:33:44:55", URLDecoder.decode(pair.getBody().readUtf8(), "UTF-8"));
    }

    @Test
    public void printErrors() throws Exception {
        // A non-numeric second field yields WRONG PARAMETER; no response is enqueued for this
        // call.
        assertEquals("NOK: WRONG PARAMETER", page.nativeCommand("Print", url() + "<item>label<item>soon<item>x"));
        // Text that is not a URL fails when the URL is parsed, and the exception's class name is
        // returned.
        assertTrue(page.nativeCommand("Print", "no printer").startsWith("NOK: java.net.MalformedURLException"));
        server.enqueue(new MockResponse().setResponseCode(503));
        assertEquals("NOK: HTTP 503", page.nativeCommand("Print", url() + "<item>label<item>3000<item>x"));
        server.enqueue(new MockResponse().setResponseCode(404));
        assertEquals("NOK: HTTP 404", page.nativeCommand("getPrinters", url()));
        server.enqueue(new MockResponse().setResponseCode(400));
        // pairPrinter reports an HTTP error and a connection failure with the same fixed text.
        assertEquals("NOK: ERROR pairPrinter", page.nativeCommand("pairPrinter", url() + ",bad"));
        assertEquals("NOK: ERROR pairPrinter", page.nativeCommand("pairPrinter", deadUrl() + ",00:11"));
    }

    @Test
    public void autoStartupStartsAppAtBootOnlyWhileSet() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // SetAutoStartup persists the choice, where the boot receiver later finds it. A sent
        // broadcast is only delivered once the main looper is idled.
        assertEquals("OK", page.nativeCommand("SetAutoStartup", ""));
        assertEquals("True", page.nativeCommand("AutoStartupStatus", ""));
        app.sendBroadcast(boot);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowApp.getNextStartedActivity();
        assertEquals(App.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        assertEquals("OK", page.nativeCommand("CancelAutoStartup", ""));
        assertEquals("False", page.nativeCommand("AutoStartupStatus", ""));
        app.sendBroadcast(boot);
        shadowOf(Looper.getMainLooper()).idle();
        // After CancelAutoStartup, the same boot broadcast starts nothing.
        assertNull(shadowApp.getNextStartedActivity());
    }

    @Test
    public void infoCommands() {
        assertEquals("1.0", page.nativeCommand("NativeVersion", ""));
        // Robolectric's default active network counts as connected; setting it to null flips the
        // answer to False.
        assertEquals("True", page.nativeCommand("NetworkConnectivityStatus", ""));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("False", page.nativeCommand("NetworkConnectivityStatus", ""));

        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED,
                BatteryManager.BATTERY_PLUGGED_USB);
        // PowerConnectionStatus follows the sticky ACTION_BATTERY_CHANGED broadcast, so sending a
        // sticky one sets what it sees; EXTRA_PLUGGED 0 means not plugged in.
        app.sendStickyBroadcast(battery);
        assertEquals("True", page.nativeCommand("PowerConnectionStatus", ""));
        app.sendStickyBroadcast(battery.putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        assertEquals("False", page.nativeCommand("PowerConnectionStatus", ""));

        // Advancing the shadow clock by five hours makes the boot time equal to wall time minus
        // five hours, with one second of slack. App's start time, taken at launch, must lie after
        // boot and no later than now.
        ShadowSystemClock.advanceBy(Duration.ofHours(5));
        long booted = Long.parseLong(page.nativeCommand("DevicebootupTime", ""));
        assertTrue(Math.abs(System.currentTimeMillis() - Duration.ofHours(5).toMillis() - booted) < 1000);
        long started = Long.parseLong(page.nativeCommand("AppStartupTime", ""));
        assertTrue(booted < started && started <= System.currentTimeMillis());

        assertEquals("OK", page.nativeCommand("GC", ""));
        assertEquals("OK", page.nativeCommand("ToastNotification", "Hej, hej"));
        // The toast shows the parameter verbatim, comma included, so ToastNotification does not
        // split its parameter at commas.
        assertEquals("Hej, hej", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void quitEndsAppAndKeepsServiceFromRelaunchingUntilNoQuit() {
        assertEquals("OK", page.nativeCommand("Quit", ""));
        assertTrue(app.isFinishing());
        // Quit clears startAppToolbox in the appToolbox preferences. The default of true makes the
        // check fail if the value was never written; noQuit sets it back, checked with a default
        // of false for the same reason.
        assertFalse(app.getSharedPreferences("appToolbox", 0).getBoolean("startAppToolbox", true));
        assertEquals("OK", page.nativeCommand("noQuit", ""));
        assertTrue(app.getSharedPreferences("appToolbox", 0).getBoolean("startAppToolbox", false));
    }

    @Test
    public void keyboardShowsAndHides() {
        InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertEquals("OK", page.nativeCommand("ShowKeyBoard", ""));
        // Both commands act through InputMethodManager, whose shadow records whether soft input is
        // visible.
        assertTrue(shadowOf(imm).isSoftInputVisible());
        assertEquals("OK", page.nativeCommand("HideKeyBoard", ""));
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }
}
