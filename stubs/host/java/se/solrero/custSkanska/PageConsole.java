/*
 * Stand-in for the web page, which cannot run here: Robolectric hosts the app and runs no
 * JavaScript. It starts the app as a launcher would (SplashScreen, its wait, then App), reads bridge
 * calls from standard input, one a line, calls the object App registered under that name as the page
 * would, and prints the return value and every javascript: URL the app has loaded into the WebView
 * since. Lines:
 *   Bridge.method arg1 "arg two" ...   arguments are converted to the method's parameter types
 *   wait MS                            lets MS milliseconds of real and Android clock time pass
 * Run it with ./start (README).
 */
package se.solrero.custSkanska;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageConsole.RecordingWebView.class)
public class PageConsole {

    /** Keeps every URL loaded into a WebView, not only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> loaded = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            synchronized (loaded) {
                loaded.add(url);
            }
            super.loadUrl(url);
        }
    }

    @Test
    public void run() throws Exception {
        SplashScreen splash = Robolectric.setupActivity(SplashScreen.class);
        passTime(2500);
        Intent next = shadowOf(splash).getNextStartedActivity();
        Robolectric.buildActivity(App.class, next).setup();
        WebView view = (WebView) App.globalView.getView();
        ShadowWebView page = shadowOf(view);
        String start = page.getLastLoadedUrl();
        page.getWebViewClient().onPageStarted(view, start, null);
        page.getWebViewClient().onPageFinished(view, start);
        System.out.println("App running, start page " + start);
        printLoaded();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        Pattern token = Pattern.compile("\"([^\"]*)\"|(\\S+)");
        for (String line; (line = in.readLine()) != null; ) {
            List<String> words = new ArrayList<>();
            for (Matcher m = token.matcher(line); m.find(); ) {
                words.add(m.group(1) != null ? m.group(1) : m.group(2));
            }
            if (words.isEmpty() || words.get(0).startsWith("#")) {
                continue;
            }
            try {
                if (words.get(0).equals("wait")) {
                    passTime(Long.parseLong(words.get(1)));
                } else {
                    System.out.println("= " + call(page, words));
                    passTime(100);
                }
            } catch (Exception e) {
                System.out.println("! " + (e.getCause() != null ? e.getCause() : e));
            }
            printLoaded();
        }
    }

    private static Object call(ShadowWebView page, List<String> words) throws Exception {
        String[] target = words.get(0).split("\\.");
        Object bridge = page.getJavascriptInterface(target[0]);
        if (bridge == null) {
            throw new IllegalArgumentException("no bridge " + target[0]);
        }
        List<String> args = words.subList(1, words.size());
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(target[1]) && method.getParameterCount() == args.size()) {
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    String a = args.get(i);
                    values[i] = types[i] == int.class ? Integer.valueOf(a)
                            : types[i] == long.class ? Long.valueOf(a)
                            : types[i] == boolean.class ? Boolean.valueOf(a)
                            : types[i] == double.class ? Double.valueOf(a) : a;
                }
                return method.invoke(bridge, values);
            }
        }
        throw new IllegalArgumentException("no method " + words.get(0) + " taking " + args.size() + " arguments");
    }

    /** Lets real threads run and the main looper's clock advance together. */
    private static void passTime(long ms) throws InterruptedException {
        for (long passed = 0; passed < ms; passed += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static void printLoaded() {
        synchronized (RecordingWebView.loaded) {
            for (String url : RecordingWebView.loaded) {
                if (url.startsWith("javascript:")) {
                    System.out.println(url);
                }
            }
            RecordingWebView.loaded.clear();
        }
    }
}
