package se.solrero.custSkanska;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.talrivel.addthingsservice.activities.BarcodeCaptureActivity;
import com.talrivel.addthingsservice.javascript.JavaScriptCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScanTest {
    static final String MAC = "00:11:22:33:AA:BB";
    App app;
    NativeInterface ni;

    @Before
    public void launch() {
        app = Robolectric.buildActivity(App.class).setup().get();
        ni = (NativeInterface) web().getJavascriptInterface("NativeInterface");
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    ShadowWebView web() {
        return shadowOf((WebView) App.globalView.getView());
    }

    /** The last callback the page got, its unicode escapes decoded. */
    String page() {
        shadowOf(Looper.getMainLooper()).idle();
        Matcher m = Pattern.compile("\\\\u([0-9a-f]{4})").matcher(web().getLastLoadedUrl());
        return m.replaceAll(r -> Matcher.quoteReplacement("" + (char) Integer.parseInt(r.group(1), 16)));
    }

    String waitForPage(String part) throws InterruptedException {
        for (int i = 0; i < 200 && !page().contains(part); i++) Thread.sleep(10);
        return page();
    }

    BarcodeCaptureActivity capture(IntentForResult started) {
        return Robolectric.buildActivity(BarcodeCaptureActivity.class, started.intent).setup().get();
    }

    /** An NV21 preview frame of the camera's size showing a QR code of text (null: nothing). */
    static byte[] frame(Camera camera, String text) throws Exception {
        Camera.Size s = camera.getParameters().getPreviewSize();
        byte[] data = new byte[s.width * s.height * 3 / 2];
        BitMatrix qr = text == null ? null : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, s.width, s.height);
        for (int y = 0; y < s.height; y++)
            for (int x = 0; x < s.width; x++)
                data[y * s.width + x] = (byte) (qr != null && qr.get(x, y) ? 0 : 255);
        return data;
    }

    void answer(IntentForResult started, Activity from) {
        shadowOf(app).receiveResult(started.intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    @Test
    public void captureBarcodeDecodesCameraFrameForPage() throws Exception {
        ((JavaScriptCallback) web().getJavascriptInterface("JavaScriptCallback")).captureBarcode();
        IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(9002, started.requestCode);
        BarcodeCaptureActivity capture = capture(started);
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        shadowOf(camera).invokePreviewCallback(frame(camera, "PKG-4711"));
        assertTrue(capture.isFinishing());
        assertTrue(shadowOf(camera).isReleased());
        answer(started, capture);
        assertTrue(page(), page().contains("'BarcodeCaptureCallback', '{\"captured\":true,\"barcode\":\"PKG-4711\"}'"));
    }

    @Test
    public void cameraAndScannerAppRoutesReturnScanWithContext() {
        assertEquals("OK", ni.nativeCommand("startBarcode", "order 7"));
        IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(BarcodeCaptureActivity.class.getName(), started.intent.getComponent().getClassName());
        shadowOf(app).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra(BarcodeCaptureActivity.BARCODE_EXTRA, "A1"));
        assertTrue(page().contains("NativeCallback('Barcode','{\"captured\":true,\"barcode\":\"A1\",\"context\":\"order 7\"}')"));

        ni.nativeCommand("setBarcode", "intent");
        ni.nativeCommand("setBluetoothDeviceCallback", "onScan");
        ni.nativeCommand("startBarcode", "shelf's \"B\"");
        started = shadowOf(app).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", started.intent.getAction());
        shadowOf(app).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "B2"));
        assertTrue(web().getLastLoadedUrl().contains("shelf\\u0027s"));
        assertTrue(page().contains("NativeCallback('onScan','{\"captured\":true,\"barcode\":\"B2\",\"context\":\"shelf's \\\"B\\\"\"}')"));
    }

    BluetoothSocket socket() throws IOException {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC).createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    @Test
    public void bluetoothScannerSendsScansWithContext() throws Exception {
        ni.nativeCommand("setBarcode", MAC);
        assertEquals("OK", ni.nativeCommand("existBarcode", ""));
        assertEquals("OK", ni.nativeCommand("startBarcode", "dock 3"));
        shadowOf(socket()).getInputStreamFeeder().write("7350053850019\r\n".getBytes());
        assertTrue(waitForPage("7350053850019").contains("{\"captured\":true,\"barcode\":\"7350053850019\",\"context\":\"dock 3\"}"));
        ni.nativeCommand("stopBarcode", "");
        shadowOf(socket()).getInputStreamFeeder().close();
    }

    @Test
    public void serialDeviceStartSendStop() throws Exception {
        assertEquals("OK", ni.nativeCommand("startBluetoothDevice", MAC + ",Scale"));
        assertEquals("OK", ni.nativeCommand("isBluetoothDeviceRunning", ""));
        shadowOf(socket()).getInputStreamFeeder().write("12.5 kg\n".getBytes());
        assertTrue(waitForPage("12.5").contains("\"barcode\":\"12.5 kg\",\"context\":\"Scale\""));
        assertEquals("OK", ni.nativeCommand("sendBluetoothDevice", "TARE"));
        byte[] sent = new byte[4];
        new DataInputStream(shadowOf(socket()).getOutputStreamSink()).readFully(sent);
        assertEquals("TARE", new String(sent));
        assertEquals("OK", ni.nativeCommand("stopBluetoothDevice", ""));
        assertEquals("NOK", ni.nativeCommand("isBluetoothDeviceRunning", ""));
        shadowOf(socket()).getInputStreamFeeder().close();
    }

    @Test
    public void frameWithoutBarcodeKeepsScanningAndBackCancels() throws Exception {
        ni.nativeCommand("startBarcodeCamera", "c1");
        IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        BarcodeCaptureActivity capture = capture(started);
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        shadowOf(camera).invokePreviewCallback(frame(camera, null));
        assertFalse(capture.isFinishing());
        capture.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());
        answer(started, capture);
        assertTrue(page().contains("{\"captured\":false,\"barcode\":null,\"context\":\"c1\"}"));
    }

    @Test
    public void unknownDeviceAndSendWithoutDeviceFail() throws Exception {
        ni.nativeCommand("setBarcode", "Zebra DS2208");
        assertEquals("NOK", ni.nativeCommand("existBarcode", ""));
        assertEquals("NOK", ni.nativeCommand("startBarcode", "x"));
        socket().close(); // the device does not answer: connect fails
        assertEquals("NOK", ni.nativeCommand("startBluetoothDevice", MAC + ",Scale"));
        assertEquals("NOK", ni.nativeCommand("sendBluetoothDevice", "TARE"));
        assertEquals("NOK", ni.nativeCommand("stopBluetoothDevice", ""));
        assertEquals("NOK", ni.nativeCommand("isBluetoothDeviceRunning", ""));
    }
}
