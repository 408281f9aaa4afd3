/*
 * Drives the page bridge through a started service with a fake Bluetooth scanner, fake GATT
 * connections and a mock backend, using helpers of PageTestBase. Each test feeds scan results or
 * adverts, fires alarm receivers or advances idle time. It then checks the strings got returns for
 * a callback name and the request bodies post returns. Settings such as sending to the backend are
 * made before startService.
 */
package com.talrivel.addthingsservice.javascript;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import com.talrivel.addthingsservice.receivers.DataSenderWaker;
import com.talrivel.addthingsservice.receivers.HeartBeatScannerRestarter;

import org.junit.Test;

import java.util.List;
import java.util.UUID;

import okhttp3.mockwebserver.MockResponse;

public class BeaconBridgeTest extends PageTestBase {

    /**
     * The first post result is discarded so the later post returns the heartbeat send, whose D
     * field is the user id u7 set first.
     */
    @Test
    public void heartbeatsReachThePageAndTheSenderPostsThem() throws Exception {
        page.setCurrentUserId("u7");
        page.setIsSendingToBackend("true");
        startService();
        post();
        page.setSendBeaconListWebView("true");
        // found when the restarter restarts the scan: major 0x1234 is battery 0x12 and temperature
        // 0x34; temperature 0xFF marks an inactive beacon
        scanner().addScanResult(beacon(MAC1, 0x1234, 7, -70));
        // This result's low byte is 0xFF, so only one heartbeat is expected. MAC1's 0x12 and 0x34
        // read as the asserted batt 18 and temperature 52.
        scanner().addScanResult(beacon(MAC2, 0x12FF, 8, -71));
        fire(HeartBeatScannerRestarter.class);
        assertNotNull(alarm(HeartBeatScannerRestarter.class));
        List<String> heartbeats = got("HeartbeatCallback");
        assertEquals(1, heartbeats.size());
        assertTrue(heartbeats.get(0), heartbeats.get(0).contains("\"rssi\":-70,\"minor\":7,\"lat\":59.33,\"lan\":18.06,\"batt\":18,")
                && heartbeats.get(0).endsWith("\"temperature\":52}"));
        fire(DataSenderWaker.class);
        String sent = post();
        // The body lists the position longitude first (18.06, 59.33), and the B entry begins with
        // minor 7 and ends with battery, temperature and rssi.
        assertTrue(sent, sent.startsWith("{\"T\":\"HB\",\"D\":\"u7\",") && sent.contains("\"P\":[18.06,59.33,")
                && sent.contains("\"B\":[[7,18.06,59.33,") && sent.endsWith(",18,52,-70]]}"));
        assertNotNull(alarm(DataSenderWaker.class));
        // the activity stops and starts again: once rebound, heartbeats reach the page again
        page.onActivityStop();
        page.onActivityStart();
        idle();
        advert(beacon(MAC1, 0x1234, 9, -70));
        assertEquals(2, got("HeartbeatCallback").size());
    }

    @Test
    public void searchReportsEachBeaconOnceAndTrackingFollowsOneUntilItTimesOut() {
        page.searchForBeacons();
        startService();
        page.searchForBeacons();
        advert(beacon(MAC1, 0x1234, 7, -70));
        // A second advert of MAC1 is not reported again; the search entry keeps its first rssi,
        // -70.
        advert(beacon(MAC1, 0x1234, 7, -69));
        advert(beacon(MAC2, 0x0001, 8, -60));
        // The first isSearching gives true and the first stop gives SEARCH_STOPPED; after that,
        // isSearching gives false and a second stop gives SEARCH_NOT_STOPPED.
        page.isSearching();
        page.stopSearching();
        page.isSearching();
        page.stopSearching();
        assertEquals(asList("{\"address\":\"" + MAC1 + "\",\"minor\":7,\"enabled\":true,\"rssi\":-70,\"battery\":18,\"temperature\":52}",
                "{\"address\":\"" + MAC2 + "\",\"minor\":8,\"enabled\":true,\"rssi\":-60,\"battery\":1,\"temperature\":1}"),
                got("BeaconSearchCallback"));
        assertEquals(asList("true", "false"), got("AddThingsSearch"));
        // The lower-case address still matches the upper-case adverts. Every MAC1 advert is
        // reported and none of MAC2's, with low byte 0xFF shown as enabled false, temperature 255.
        page.trackBeacon(MAC1.toLowerCase());
        advert(beacon(MAC1, 0x12FF, 7, -70));
        advert(beacon(MAC2, 0x1234, 8, -60));
        advert(beacon(MAC1, 0x12FF, 7, -65));
        assertEquals(asList("{\"address\":\"" + MAC1 + "\",\"minor\":7,\"enabled\":false,\"rssi\":-70,\"battery\":18,\"temperature\":255}",
                "{\"address\":\"" + MAC1 + "\",\"minor\":7,\"enabled\":false,\"rssi\":-65,\"battery\":18,\"temperature\":255}"),
                got("TrackBeaconCallback"));
        // Tracking adds the second SEARCH_STARTED and ends in BEACON_SEARCH_TIMED_OUT within
        // 300000 ms (5 minutes).
        idleFor(300000);
        assertEquals(asList("SERVICE_REQUIRED_TO_USE_THIS", "SERVICE_STARTED", "SEARCH_STARTED", "SEARCH_STOPPED",
                "SEARCH_NOT_STOPPED", "SEARCH_STARTED", "BEACON_SEARCH_TIMED_OUT"), got("AddThingsServiceInfo"));
    }

    @Test
    public void tunstallSearchReportsEachLockOnce() {
        startService();
        page.searchForTunstall();
        advert(tunstall(MAC1, 0x00));
        // Neither the repeated lock advert nor the type-1 advert adds a callback, and after 30000
        // ms the search times out.
        advert(tunstall(MAC1, 0x00));
        advert(tunstall(MAC2, 0x01)); // ace type 1 is no lock
        idleFor(30000);
        assertEquals(asList("{\"address\":\"" + MAC1 + "\"}"), got("TunstallSearchCallback"));
        assertEquals(asList("SERVICE_STARTED", "SEARCH_STARTED", "TUNSTALL_SEARCH_TIMED_OUT"), got("AddThingsServiceInfo"));
    }

    /**
     * Builds a scan result at rssi -60 from a raw advertisement record whose last byte is aceInfo.
     */
    static ScanResult tunstall(String mac, int aceInfo) {
        return result(mac, new byte[] {2, 1, 6, 5, (byte) 0xFF, 0x51, 0x04, 0x01, (byte) aceInfo}, -60);
    }

    @Test
    public void beaconCommandIsWrittenAndTheBeaconsReplyReachesThePage() {
        startService();
        // The command is queued before any connection, which the first callback reports as QUEUED.
        page.sendCommandToBeacon(MAC1, "Version");
        BluetoothGatt gatt = gatt(MAC1);
        BluetoothGattService uart = new BluetoothGattService(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"), 0);
        characteristic(uart, "6e400002-b5a3-f393-e0a9-e50e24dcca9e");
        BluetoothGattCharacteristic tx = characteristic(uart, "6e400003-b5a3-f393-e0a9-e50e24dcca9e");
        shadowOf(gatt).addDiscoverableService(uart);
        BluetoothGattCallback stack = shadowOf(gatt).getGattCallback();
        stack.onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_CONNECTED);
        // After the connected event, 700 ms of idle time lets the command be written with a
        // trailing question mark.
        idleFor(700);
        assertEquals("Version?", new String(shadowOf(gatt).getLatestWrittenBytes()));
        tx.setValue("FW 1.2");
        // A change on the ...0003 characteristic reaches the page as RESPONSE: followed by its
        // value.
        stack.onCharacteristicChanged(gatt, tx);
        idleFor(3000);
        stack.onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(asList("{\"mac\":\"" + MAC1 + "\",\"connecting\":\"QUEUED\"}", "CONTROL:CONNECTED", "RESPONSE:FW 1.2",
                "CONTROL:DISCONNECTED"), got("BeaconCommandCallback"));
    }

    @Test
    public void aFailedConnectIsDroppedNotTriedAgain() {
        startService();
        page.sendCommandToBeacon(MAC1, "Version");
        BluetoothGatt gatt = gatt(MAC1);
        // Status 133 with a disconnect. After 120000 ms the device still has only this one GATT,
        // so no reconnect was made.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
        idleFor(120000);
        assertEquals(1, shadowOf(gatt.getDevice()).getBluetoothGatts().size());
        assertEquals(asList("{\"mac\":\"" + MAC1 + "\",\"connecting\":\"QUEUED\"}", "CONTROL:DISCONNECTED"),
                got("BeaconCommandCallback"));
        assertEquals(asList("SERVICE_STARTED"), got("AddThingsServiceInfo")); // no connect timeout later
    }

    @Test
    public void sendsTooSoonAfterTheLastAreHeldBackAndTheThirdIsReported() throws Exception {
        page.setIsSendingToBackend("true");
        startService();
        post();
        advert(beacon(MAC1, 0x1234, 7, -70));
        backend.enqueue(new MockResponse().setResponseCode(500)); // the beacons stay for the next try
        fire(DataSenderWaker.class);
        assertTrue(post().startsWith("{\"T\":\"HB\""));
        Thread.sleep(100); // well within the 60 s interval, beyond 60 * 0.9 read as milliseconds
        // The first two quick fires send nothing, and the third sends ERR_INTERVAL still holding
        // minor 7's entry. The backend therefore sees three requests: the first post, the failed
        // HB and this one.
        fire(DataSenderWaker.class);
        fire(DataSenderWaker.class);
        fire(DataSenderWaker.class);
        String sent = post();
        assertTrue(sent, sent.contains("\"T\":\"ERR_INTERVAL\"") && sent.contains("[[7,18.06,59.33,"));
        assertEquals(3, backend.getRequestCount());
    }

    @Test
    public void beyondTheCapTheOldestBeaconIsDropped() throws Exception {
        page.setIsSendingToBackend("true");
        startService();
        post();
        page.setBeaconCap(1);
        for (int minor = 1; minor <= 3; minor++) {
            advert(beacon(MAC1, 0x1234, minor, -70));
            // Adverts 1000 ms apart differ in age, so minor 1, the oldest, is the one asserted
            // absent.
            idleFor(1000);
        }
        fire(DataSenderWaker.class);
        String sent = post();
        assertTrue(sent, !sent.contains("[1,18.06") && sent.contains("[2,18.06") && sent.contains("[3,18.06"));
    }

    @Test
    public void scanErrorsReachThePageByName() {
        startService();
        // Codes 1 and 6 are ScanCallback's SCAN_FAILED_ALREADY_STARTED and
        // SCAN_FAILED_SCANNING_TOO_FREQUENTLY, and the page receives those names.
        for (ScanCallback stack : scanner().getScanCallbacks()) {
            stack.onScanFailed(1);
            stack.onScanFailed(6);
        }
        assertEquals(asList("SERVICE_STARTED", "SCAN_FAILED_ALREADY_STARTED", "SCAN_FAILED_SCANNING_TOO_FREQUENTLY"),
                got("AddThingsServiceInfo"));
    }
}
