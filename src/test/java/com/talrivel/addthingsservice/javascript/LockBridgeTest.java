/*
 * Drives the lock bridge end to end: each test calls the page's JavaScriptCallback methods and
 * then plays the lock through the shadow GATT connection, feeding connection changes and
 * characteristic notifications into the app's own callback and reading back what the app wrote.
 * The helpers depend on order: the page command must come first, then lockConnects, which fills
 * the gatt, stack, auth and data fields that lockSends, lockDisconnects and written use. Results
 * are checked in three places: the TunstallCommandCallback payloads, the backend requests, and the
 * key kept by SharedPrefHelper.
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

import com.talrivel.addthingsservice.preferences.SharedPrefHelper;
import com.talrivel.addthingsservice.receivers.TunstallKeySendReceiver;

import org.junit.Test;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import okhttp3.mockwebserver.MockResponse;

/** The tests play the lock: its ACE service, the login challenge, the results it notifies. */
public class LockBridgeTest extends PageTestBase {

    static final String LOCK = "00:11:22:33:44:55";
    /**
     * Every test that reads the TunstallCommandCallback channel expects this payload before any
     * connection event.
     */
    static final String QUEUED = "{\"mac\":\"" + LOCK + "\",\"connecting\":\"QUEUED\"}";
    static final byte[] KEY = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};

    /**
     * These fields are null until lockConnects runs, so the other lock helpers fail if they are
     * called before it.
     */
    BluetoothGatt gatt;
    BluetoothGattCallback stack;
    BluetoothGattCharacteristic auth, data;

    /** The lock accepts the app's connection and offers its ACE service. */
    void lockConnects() {
        // gatt() idles the looper first, so the connection the page command queued is already open
        // and is the newest one for LOCK.
        gatt = gatt(LOCK);
        BluetoothGattService ace = new BluetoothGattService(UUID.fromString("00003000-1212-efde-1523-785feabcd124"), 0);
        auth = characteristic(ace, "00003001-1212-efde-1523-785feabcd124");
        data = characteristic(ace, "00003002-1212-efde-1523-785feabcd124");
        // The service is registered before the connected event is delivered, so a discovery the
        // app starts in response finds both characteristics.
        shadowOf(gatt).addDiscoverableService(ace);
        // This is the callback the app passed to connectGatt; the tests call it directly to play
        // the Bluetooth stack.
        stack = shadowOf(gatt).getGattCallback();
        stack.onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_CONNECTED);
        idle();
    }

    void lockSends(BluetoothGattCharacteristic c, byte[] value) {
        // The value is set before the notification because the app gets only the characteristic
        // object and reads the value from it.
        c.setValue(value);
        stack.onCharacteristicChanged(gatt, c);
        idle();
    }

    void lockDisconnects() {
        stack.onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_DISCONNECTED);
        idle();
    }

    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        // The cast lets the tests write values above 127 without casting each one, so 0x97 is
        // stored as -105.
        for (int i = 0; i < b.length; i++) b[i] = (byte) values[i];
        return b;
    }

    byte[] written() {
        // Only the latest write can be seen, so each assertion must come right after the step that
        // causes it.
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    @Test
    public void openLogsInWithTheStoredKeyAnswersTheChallengeAndReportsTheAction() throws Exception {
        // The key is stored before the command so the app logs in; with no key, as in the GetKey
        // test, it skips the login.
        SharedPrefHelper.writeKey(ctx, LOCK, KEY);
        startService();
        post();
        page.sendCommandToLock(LOCK, "Open");
        lockConnects();
        byte[] login = written();
        assertEquals(20, login.length);
        assertArrayEquals(bytes(0x4C, 0x97, 0x96, 0x58), Arrays.copyOf(login, 4)); // valid from 1486264140
        assertEquals(3, login[18]);
        byte[] challenge = new byte[16];
        Arrays.fill(challenge, (byte) 0x5A);
        lockSends(auth, challenge);
        // The expected answer is SHA-256 over KEY followed by the 16 challenge bytes, cut to the
        // first 16 bytes of the digest.
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update(KEY);
        assertArrayEquals(Arrays.copyOf(sha.digest(challenge), 16), written());
        lockSends(auth, bytes(0)); // logged in
        assertArrayEquals(bytes(0, 1, 0), written()); // unlock
        lockSends(data, bytes(0, 3, 0, 0, 20, 0, 0x10, 0x0C, 0, 0)); // result OK, battery good, 3088 mV
        lockDisconnects();
        assertEquals(asList(QUEUED, "CONTROL:CONNECTED", "RESPONSE:OK", "CONTROL:DISCONNECTED"), got("TunstallCommandCallback"));
        String action = post();
        // The action report goes to the backend after the disconnect, and its P holds the
        // simulated fix with longitude 18.06 ahead of latitude 59.33.
        assertTrue(action, action.startsWith("{\"C\":\"OPENED_OR_CLOSED\",\"T\":\"L\",") && action.contains("\"P\":[18.06,59.33,"));
    }

    @Test
    public void aFixedKeyIsStoredAndItsUploadRetriedUntilTheBackendHasIt() throws Exception {
        // This user id comes back as "D" in the key upload.
        page.setCurrentUserId("u7");
        startService();
        post();
        page.sendCommandToLock(LOCK, "GetKey");
        lockConnects(); // no key yet, so no login
        assertArrayEquals(bytes(6, 0), written());
        // Only the first upload gets a 500; later requests get the default 200, so the retry
        // succeeds.
        backend.enqueue(new MockResponse().setResponseCode(500));
        // Reply layout: byte 0 is 6, the same as the first byte of the request, byte 1 is 0, and
        // the key takes offsets 2 to 17.
        byte[] reply = new byte[18];
        reply[0] = 6;
        System.arraycopy(KEY, 0, reply, 2, 16);
        lockSends(data, reply);
        assertArrayEquals(KEY, SharedPrefHelper.readKey(ctx, LOCK));
        String upload = "\"D\":\"u7\",\"M\":\"" + LOCK + "\",\"K\":[1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16]}";
        assertTrue(post().endsWith(upload));
        // The upload result comes back from background work, so the test polls until the failure
        // has scheduled the retry alarm.
        await(() -> alarm(TunstallKeySendReceiver.class) != null);
        assertEquals(Collections.singleton(LOCK), SharedPrefHelper.getTunstallKeysNotSent(ctx));
        fire(TunstallKeySendReceiver.class);
        assertTrue(post().endsWith(upload));
        await(() -> SharedPrefHelper.getTunstallKeysNotSent(ctx).isEmpty());
        assertNull(alarm(TunstallKeySendReceiver.class));
    }

    @Test
    public void configurationReadsTheParameterAndWritesItBackChanged() {
        startService();
        page.configureTunstall(LOCK, "ClockwiseTurnDirection", "true");
        lockConnects();
        assertArrayEquals(bytes(1, 0, 10, 0), written());
        lockSends(data, bytes(1, 0, 10, 0, 6, 0)); // parameter 10 is 6
        // The write-back repeats the read except for byte 1 (0 to 1) and the value (6 to 7), so
        // setting "true" is expected to turn the value 6 into 7.
        assertArrayEquals(bytes(1, 1, 10, 0, 7, 0), written());
        lockSends(data, bytes(1, 1, 10, 0, 7, 0));
        lockDisconnects();
        assertEquals(asList(QUEUED, "CONTROL:CONNECTED", "CONTROL:DISCONNECTED"), got("TunstallCommandCallback"));
    }

    @Test
    public void unknownCommandsAreRefusedAndARejectedKeyIsReportedAndForgotten() {
        SharedPrefHelper.writeKey(ctx, LOCK, KEY);
        startService();
        // Both refusals are returned at once and open no connection, which is why the channel
        // below shows only the two Close attempts.
        assertEquals("BAD_PARAMETER", page.sendCommandToLock(LOCK, "Configure"));
        assertEquals("BAD_PARAMETER", page.configureTunstall(LOCK, "Volume", "HIGH"));
        for (int refusal = 1; refusal <= 2; refusal++) { // 1: the key has expired, 2: wrong secret
            // The key is written again in each round because a refusal deletes it.
            SharedPrefHelper.writeKey(ctx, LOCK, KEY);
            page.sendCommandToLock(LOCK, "Close");
            lockConnects();
            // A single byte on the auth characteristic is the refusal code; 1 and 2 map to
            // AUTH_EXPIRED_KEY and AUTH_INVALID_KEY below.
            lockSends(auth, bytes(refusal));
            assertNull(SharedPrefHelper.readKey(ctx, LOCK));
            lockDisconnects();
        }
        assertEquals(asList(QUEUED, "CONTROL:CONNECTED", "CONTROL:AUTH_EXPIRED_KEY", "CONTROL:DISCONNECTED",
                QUEUED, "CONTROL:CONNECTED", "CONTROL:AUTH_INVALID_KEY", "CONTROL:DISCONNECTED"), got("TunstallCommandCallback"));
    }
}
