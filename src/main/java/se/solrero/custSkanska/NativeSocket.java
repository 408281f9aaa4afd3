/*
 * Keeps one line-based TCP connection for page script. openConnection connects and starts a reader
 * thread; each received line that is not null and does not start with NOK goes to the page's
 * NativeSocket callback through a javascript: URL loaded on the UI thread. A timer pings the
 * server every echoTime milliseconds. Whenever a send fails, sendData, whether called by the page
 * or by that timer, tears the socket down and reconnects to the stored address. closeConnection
 * stops the timer, the socket and the reader.
 */
package se.solrero.custSkanska;

import android.util.Log;
import android.webkit.JavascriptInterface;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

public class NativeSocket {

    private Socket                       socket          = null;
    /**
     * Static, so every instance reconnects to the address most recently passed to any instance's
     * openConnection.
     */
    private static String                serverIP        = "";
    private static String                serverPort      = "";
    /**
     * Ping interval for the check timer: 180000 ms, which is three minutes.
     */
    private int                          echoTime        = 180000;
    private int                          count           = 0;
    private Timer                        connCheckTimer  = null;
    private Thread                       background;
    /**
     * Stops reconnects from sendData, which run back through openConnection, from starting a
     * second timer.
     */
    private boolean                      isTimerSet;
    private BufferedReader               input           = null;

    @JavascriptInterface
    public String openConnection(final String address, final String port) {
        String returnValue = "";
        serverIP = address;
        serverPort = port;
        try {
            // A socket that is already set and connected is left alone, and the call then returns
            // an empty string rather than "OK".
            if ((socket == null) || (socket.isConnected() == false)) {
                socket = new Socket();
                InetSocketAddress isa = new InetSocketAddress(serverIP,
                        Integer.parseInt(serverPort));
                // The connect and each read both time out after 10 s. A read timeout makes
                // receiveData return a NOK string, which the reader loop skips, so a quiet link
                // does not end the loop.
                socket.setSoTimeout(10000);
                socket.connect(isa, 10000);
                socket.setKeepAlive(true);
                input = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                returnValue = "OK";

                // The reader checks for interruption only between reads, so after an interrupt it
                // stops once the current readLine returns, whether through data, a timeout or the
                // socket closing.
                background = new Thread(new Runnable() {

                    public void run() {
                        while (!Thread.currentThread().isInterrupted()) {
                            String retValue = NativeSocket.this.receiveData();
                            if (retValue != null && retValue.startsWith("NOK") == false) {
                                final String call = "javascript:{try{appToolbox.Native.Callback.NativeCallback('NativeSocket','\""
                                        + escapeJavaScript(retValue) + "\"');}catch(errJavaCallback){}}";
                                // loadUrl on the WebView has to run on the UI thread, hence this
                                // hop from the reader thread.
                                App.mGap.runOnUiThread(new Runnable() {
                                    public void run() {
                                        App.globalView.loadUrl(call);
                                    }
                                });
                            }
                        }
                    }
                });
                background.start();
            }
        } catch (SocketException se) {
            se.printStackTrace();
            returnValue = "NOK : " + se.getMessage();
        } catch (UnknownHostException ue) {
            ue.printStackTrace();
            returnValue = "NOK : " + ue.getMessage();
        } catch (IOException ie) {
            ie.printStackTrace();
            returnValue = "NOK : " + ie.getMessage();
        } catch (Exception e) {
            e.printStackTrace();
            returnValue = "NOK : " + e.getMessage();
        }
        // The timer starts even when the connect fails; its pings then go through sendData, which
        // retries the connection.
        if (!isTimerSet) {
            startTimer();
        }
        return returnValue;
    }

    private void startTimer() {
        connCheckTimer = new Timer();
        // The first run is immediate (delay 0), and later runs follow every echoTime ms.
        connCheckTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The ping and any reconnect use the network, so they run here on the timer's
                // thread, never on the UI thread.
                AppToolbox objAppToolbox = new AppToolbox();
                Log.i("isConnected", socket.isConnected() + "");
                if (objAppToolbox.networkConnectivityStatus() == "True") {
                    sendData("ping");
                }
            }
        }, 0, echoTime);
        isTimerSet = true;
    }

    /**
     * Writes value followed by a line separator. On any failure it closes the socket, interrupts
     * the reader, clears the socket and reopens with the stored address and port, but it still
     * returns this attempt's failure text.
     */
    @JavascriptInterface
    public String sendData(String value) {
        String returnValue = "";
        try {
            if (socket == null) {
                returnValue = "NOK : " + "Open Socket Connection";
            } else {
                if (socket.isConnected()) {
                    // A new autoflushing writer per call sends the line out at println. It is
                    // never closed, because closing it would also close the socket's output
                    // stream.
                    PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(
                            socket.getOutputStream())), true);
                    out.println(value);
                    returnValue = "OK";
                } else {
                    returnValue = "NOK";
                }
            }
        } catch (SocketException se) {
            se.printStackTrace();
            returnValue = "NOK : " + se.getMessage();
        } catch (UnknownHostException ue) {
            returnValue = "NOK : " + ue.getMessage();
        } catch (IOException ie) {
            returnValue = "NOK : " + ie.getMessage();
        } catch (Exception e) {
            returnValue = "NOK : " + e.getMessage();
        }
        if (returnValue.startsWith("NOK")) {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (background != null) {
                background.interrupt();
            }
            // Clearing socket makes openConnection build a new socket instead of skipping an old
            // one that still reports as connected.
            socket = null;
            openConnection(serverIP, serverPort);
        }
        return returnValue;
    }

    @JavascriptInterface
    public String receiveData() {
        String returnValue = "";
        try {
            returnValue = input.readLine();
            Log.i("Received Data", returnValue);

        } catch (UnknownHostException ue) {
            ue.printStackTrace();
            returnValue = "NOK : " + ue.getMessage();
            Log.i("Received Data", returnValue);

        } catch (IOException ie) {
            ie.printStackTrace();
            returnValue = "NOK : " + ie.getMessage();
            Log.i("Received Data", returnValue);

        } catch (Exception e) {
            e.printStackTrace();
            returnValue = "NOK : " + e.getMessage();
            Log.i("Received Data", returnValue);
        }
        return returnValue;
    }

    static String escapeJavaScript(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == ' ') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    @JavascriptInterface
    public String connectionStatus() {
        String returnValue = "False";
        try {
            if (socket != null) {
                if (socket.isConnected()) {
                    returnValue = "True";
                } else {
                    returnValue = "False";
                }
            }
        } catch (Exception e) {
        }
        return returnValue;
    }

    @JavascriptInterface
    public String closeConnection() {

        String returnValue = "";
        try {
            if (connCheckTimer != null) {
                connCheckTimer.cancel();
                isTimerSet = false;
                connCheckTimer = null;
            }
            if (socket != null) {
                socket.close();
                socket = null;
            }
            if (background != null) {
                background.interrupt();
                background = null;
            }

            returnValue = "OK";
            count = 0;
        } catch (IOException e) {
            e.printStackTrace();
            returnValue = "NOK : " + e.getMessage();
        }
        return returnValue;
    }
}
