package se.solrero.custSkanska;

import android.content.Context;
import android.os.PowerManager;
import android.webkit.JavascriptInterface;

/**
 * The wake lock is static, and each new instance replaces it, so a lock acquired earlier may no
 * longer be the one released.
 */
public class ScreenTimeout {
    private static final String TAG = "";
    private static PowerManager pm;
    private static PowerManager.WakeLock wl;
    public ScreenTimeout() {

        pm = (PowerManager) App.mGap.getSystemService(Context.POWER_SERVICE);
        // ON_AFTER_RELEASE keeps the screen on briefly after release.
        wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,TAG);


    }

    /**
     * Turn smartphone screen backlight ON
     *
     * @return If return value is "OK", function was executed successfully, any other value means that there was an error
     */
    @JavascriptInterface
    public String setScreenON() {

        // The counter is increased even if acquire fails, so every ON needs a matching OFF.
        App.screenCounter++;


        try {

            // The lock is acquired only once however many ON calls are nested, and isScreenOn
            // keeps it from being acquired twice.
            if(App.isScreenOn == false) {
                wl.acquire();
                App.isScreenOn = true;
            }
            return "OK";

        } catch (Exception e) {

            return "NOK: " + e.toString();
        }
    }
    /**
     * Turn smartphone screen backlight OFF
     *
     * @return If return value is "OK", function was executed successfully, any other value means that there was an error
     */
    @JavascriptInterface
    public String setScreenOFF() {

        // The counter never goes below zero, so extra OFF calls do nothing.
        if(App.screenCounter > 0) {

            App.screenCounter--;
        }

        try {
            // The lock is released only when the last outstanding ON has been matched.
            if(App.screenCounter == 0 && App.isScreenOn == true) {

                wl.release();
                App.isScreenOn = false;
            }
            return "OK";
        } catch (Exception e) {
            return "NOK: " + e.toString();
        }
    }
    /**
     * Screen backlight status
     *
     * @return If return value is "True", every time when setScreenON function is called on App side must call setScreenOFF() function on Native side to allow phone to go to sleep,
     * If return value is "False" means that phone goes to sleep normally after phone going idle.
     */
    @JavascriptInterface
    public String screenStatus() {
        if(App.screenCounter > 0) {
            return "True";
        } else {
            return "False";
        }
    }
}
