/*
 * Sets up the common base for the bridge tests. launch resets static state, grants location,
 * simulates a GPS fix, starts a MockWebServer as the backend, launches App, and takes the
 * JavaScriptCallback object its WebView registered, pointing it at that server. The helpers let
 * subclasses play each outside party: the host starting ListenerService, the Bluetooth stack
 * reporting scans and GATT connections, and the alarm manager firing receivers. Work runs on the
 * paused main looper, so helpers idle it after each injected event; results are read from
 * RecordingWebView.loaded, the recorded backend requests and the scheduled alarms.
 */
package com.talrivel.addthingsservice.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;

import com.talrivel.addthingsservice.connectionmanager.BleActionManager;
import com.talrivel.addthingsservice.model.BeaconCollection;
import com.talrivel.addthingsservice.notifications.NotificationHelper;
import com.talrivel.addthingsservice.services.ListenerService;
import com.talrivel.addthingsservice.tasks.SendBeaconDataTask;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;
import se.solrero.custSkanska.App;
import se.solrero.custSkanska.RecordingWebView;

/**
 * App launched with the page's JavaScriptCallback bridge, a backend (MockWebServer answering 200
 * unless told otherwise) and a GPS position; the host's part in starting ListenerService and
 * turning Bluetooth on is played by startService().
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public abstract class PageTestBase {

    static final String MAC1 = "AA:BB:CC:DD:EE:01", MAC2 = "AA:BB:CC:DD:EE:02";
    static final UUID BEACON_UUID = UUID.fromString("6956bb1b-69df-4680-81e5-ed0e2b541481");

    Application ctx;
    /**
     * JUnit makes a new instance for each test, so each test gets its own server on its own port.
     */
    MockWebServer backend = new MockWebServer();
    JavaScriptCallback page;
    ServiceController<ListenerService> service;

    @Before
    public void launch() throws Exception {
        // the library's singletons outlive a test in Robolectric's shared class loader
        ReflectionHelpers.setStaticField(BleActionManager.class, "instance", null);
        ReflectionHelpers.setStaticField(BeaconCollection.class, "instance", null);
        ReflectionHelpers.setStaticField(ListenerService.class, "isRunning", false);
        ReflectionHelpers.setStaticField(NotificationHelper.class, "hasChannel", false);
        ReflectionHelpers.setStaticField(SendBeaconDataTask.class, "lastTry", 0L);
        ReflectionHelpers.setStaticField(SendBeaconDataTask.class, "numEarlyTries", 0);
        ReflectionHelpers.setStaticField(SendBeaconDataTask.class, "lastErrorSend", 0L);
        // loaded is static and outlives a test, so it is cleared here and got() sees only this
        // test's page calls.
        RecordingWebView.loaded.clear();
        ctx = RuntimeEnvironment.getApplication();
        // The permission and fix are set before App is built; reports that tests check carry this
        // fix as "P", with longitude first.
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(59.33);
        here.setLongitude(18.06);
        shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        ((QueueDispatcher) backend.getDispatcher()).setFailFast(new MockResponse());
        backend.start();
        // setup() takes App through create, start and resume, which is when App.globalView is set.
        Robolectric.buildActivity(App.class).setup();
        // This is the same object the WebView exposes to the page, so tests call exactly what the
        // page calls.
        page = (JavaScriptCallback) shadowOf((WebView) App.globalView.getView()).getJavascriptInterface("JavaScriptCallback");
        page.setBackendAddress(backend.url("/").toString());
        service = Robolectric.buildService(ListenerService.class);
        // Binding to ListenerService hands back the binder of this controller's instance, so the
        // app's bind and the test's startCommand reach the same service object.
        shadowOf(ctx).setComponentNameAndServiceForBindServiceForIntent(new Intent(ctx, ListenerService.class),
                new ComponentName(ctx, ListenerService.class), service.get().onBind(null));
    }

    @After
    public void stopBackend() throws Exception {
        backend.shutdown();
    }

    static void idle() {
        // Runs every main-looper task that is due now without moving the clock; idleFor moves the
        // clock forward as well.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The payloads the page got on a channel so far. */
    static List<String> got(String channel) {
        idle();
        List<String> out = new ArrayList<>();
        // Example: a loaded URL containing "NativeCallback('TunstallCommandCallback',
        // 'CONTROL:CONNECTED'); }, 10)" yields CONTROL:CONNECTED; lastIndexOf keeps payloads that
        // contain quotes whole.
        String head = "NativeCallback('" + channel + "', '";
        for (String url : RecordingWebView.loaded) {
            int i = url.indexOf(head);
            if (i >= 0) out.add(url.substring(i + head.length(), url.lastIndexOf("'); }, 10)")));
        }
        return out;
    }

    /** startService as the page calls it; the host then creates the service and Bluetooth comes on. */
    void startService() {
        // The page call only asks the host to start the service; the service itself is created in
        // the next line.
        assertEquals("OK", page.startService());
        // The intent the app sent is given to the controller, and startId is 1.
        service.withIntent(started()).create().startCommand(0, 1);
        // The broadcast comes after create, so a receiver the service registers in onCreate
        // receives it.
        ctx.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
    }

    /** The next start or stop command sent to ListenerService (bindings are skipped). */
    Intent started() {
        // This drains the started-service queue, dropping bind intents (they have no action) and
        // intents for other components, and returns null once the queue is empty.
        for (Intent i; (i = shadowOf(ctx).getNextStartedService()) != null; ) {
            if (i.getAction() != null && i.getComponent().getClassName().equals(ListenerService.class.getName())) return i;
        }
        return null;
    }

    /** The body of the next request to the backend. */
    String post() throws InterruptedException {
        // On timeout r is null and the next line fails the test with a NullPointerException.
        RecordedRequest r = backend.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/addThings_Interface.aspx?a=in", r.getPath());
        return r.getBody().readUtf8();
    }

    /** Lets background work (an AsyncTask's result) come back to the main looper, up to 5 s. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // 100 rounds of 50 ms give a limit of 5 s; each round idles so results that background
        // threads post to the main looper get handled.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
    }

    /** The pending alarm of a receiver, or null. */
    ShadowAlarmManager.ScheduledAlarm alarm(Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
            // Alarms are matched by the receiver class in the PendingIntent's saved intent, and
            // the first match wins.
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) return a;
        }
        return null;
    }

    void fire(Class<?> receiver) {
        // When no alarm matches, null is passed to fireAlarm.
        alarms().fireAlarm(alarm(receiver));
        idle();
    }

    static ShadowBluetoothLeScanner scanner() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
    }

    /** The Bluetooth stack reports an advertisement to every running scan. */
    static void advert(ScanResult result) {
        for (ScanCallback callback : scanner().getScanCallbacks()) {
            // Every registered scan callback gets the result, as a real stack would report it to
            // each running scan.
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        idle();
    }

    static ScanResult result(String mac, byte[] record, int rssi) {
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac), ScanRecord.parseFromBytes(record), rssi, 0);
    }

    /** The GATT connection the app opened to a device, whose services and callbacks a test plays. */
    static BluetoothGatt gatt(String mac) {
        idle();
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).getBluetoothGatts();
        // The last entry is the newest connection; the list is empty if the app never connected,
        // and get(-1) then throws.
        return gatts.get(gatts.size() - 1);
    }

    /** Adds a writable, notifying characteristic (with its notification descriptor) to a service. */
    static BluetoothGattCharacteristic characteristic(BluetoothGattService service, String uuid) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
        service.addCharacteristic(c);
        return c;
    }

    /** An iBeacon advertisement of the library's beacon family. */
    static ScanResult beacon(String mac, int major, int minor, int rssi) {
        // The buffer is 30 bytes: a 9-byte header, 16 UUID bytes, 2 bytes each for major and
        // minor, and 1 final byte, all in ByteBuffer's big-endian order.
        ByteBuffer b = ByteBuffer.allocate(30).put(new byte[] {2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0, 2, 0x15});
        b.putLong(BEACON_UUID.getMostSignificantBits()).putLong(BEACON_UUID.getLeastSignificantBits());
        // The casts to short keep the low 16 bits, so major 65535 is written as FF FF.
        return result(mac, b.putShort((short) major).putShort((short) minor).put((byte) -59).array(), rssi);
    }
}
