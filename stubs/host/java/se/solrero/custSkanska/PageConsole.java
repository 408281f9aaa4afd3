/*
 * Stand-in for the web page, which cannot run here: Robolectric hosts the app and runs no
 * JavaScript. It starts the app as a launcher would (SplashScreen, its wait, then App), reads bridge
 * calls from standard input, one a line, calls the object App registered under that name as the page
 * would, and prints the return value and every javascript: URL the app has loaded into the WebView
 * since. Lines:
 *   Bridge.method arg1 "arg two" ...   arguments are converted to the method's parameter types
 *   wait MS                            lets MS milliseconds of real and Android clock time pass
 *   location LAT LON                   the device's position, as Android's LocationManager reports it
 *   setting KEY VALUE                  stores VALUE under KEY in the "appToolbox" preferences, as the
 *                                      device's administrator would
 * It also plays the device's part that Robolectric leaves out: location permission granted,
 * Bluetooth on, started services created and run, ListenerService bound; and the library's backend,
 * a local MockWebServer answering 200, whose address it gives the library as the page would. Each
 * request the backend gets is printed.
 * Run it with ./start (README).
 */
package se.solrero.custSkanska;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;

import com.talrivel.addthingsservice.javascript.JavaScriptCallback;
import com.talrivel.addthingsservice.services.ListenerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class PageConsole {

    private final Map<String, ServiceController<?>> services = new HashMap<>();
    private final Set<String> created = new HashSet<>();
    private final MockWebServer backend = new MockWebServer();
    private Application app;
    private int startId;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        bindable(Robolectric.buildService(ListenerService.class));
        ((QueueDispatcher) backend.getDispatcher()).setFailFast(new MockResponse());
        backend.start();
        SplashScreen splash = Robolectric.setupActivity(SplashScreen.class);
        passTime(2500);
        Intent next = shadowOf(splash).getNextStartedActivity();
        Robolectric.buildActivity(App.class, next).setup();
        WebView view = (WebView) App.globalView.getView();
        ShadowWebView page = shadowOf(view);
        String start = page.getLastLoadedUrl();
        // A real WebView fires these itself as the page loads; here they are called by hand, with
        // no favicon.
        page.getWebViewClient().onPageStarted(view, start, null);
        page.getWebViewClient().onPageFinished(view, start);
        System.out.println("App running, start page " + start);
        ((JavaScriptCallback) page.getJavascriptInterface("JavaScriptCallback")).setBackendAddress(backend.url("/").toString());
        System.out.println("Backend stand-in at " + backend.url("/"));
        passTime(100);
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
                } else if (words.get(0).equals("location")) {
                    Location here = new Location(LocationManager.GPS_PROVIDER);
                    here.setLatitude(Double.parseDouble(words.get(1)));
                    here.setLongitude(Double.parseDouble(words.get(2)));
                    here.setTime(System.currentTimeMillis());
                    shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).simulateLocation(here);
                } else if (words.get(0).equals("setting")) {
                    new AppPreference().setPreference(words.get(1), words.get(2));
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
        // Any public method of the bridge matches here, including Object's and unannotated ones; a
        // real WebView page reaches only methods marked @JavascriptInterface.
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

    /** Binding to the service hands out the binder of the instance that runs its start commands. */
    private void bindable(ServiceController<?> service) {
        Class<?> type = service.get().getClass();
        services.put(type.getName(), service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type),
                new ComponentName(app, type), service.get().onBind(null));
    }

    /** Creates each started service once and hands it the start command; a stopped one is destroyed. */
    private void runServices() throws ClassNotFoundException {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String type = intent.getComponent().getClassName();
            if (intent.getAction() == null && type.equals(ListenerService.class.getName())) {
                continue; // Robolectric lists a bind as a start; ListenerService's starts carry an action
            }
            ServiceController<?> service = services.get(type);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(type).asSubclass(android.app.Service.class));
                services.put(type, service);
            }
            if (created.add(type)) {
                service.create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                services.remove(type);
                created.remove(type);
                if (type.equals(ListenerService.class.getName())) {
                    bindable(Robolectric.buildService(ListenerService.class));
                }
            }
        }
    }

    /** Lets real threads run and the main looper's clock advance together; the host does its part. */
    private void passTime(long ms) throws Exception {
        for (long passed = 0; passed < ms; passed += 50) {
            Thread.sleep(50);
            runServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (RecordedRequest r; (r = backend.takeRequest(0, TimeUnit.MILLISECONDS)) != null; ) {
                System.out.println("backend <- " + r.getMethod() + " " + r.getPath() + " " + r.getBody().readUtf8());
            }
        }
    }

    private static void printLoaded() {
        synchronized (RecordingWebView.loaded) {
            for (String url : RecordingWebView.loaded) {
                // A real page would run these javascript: URLs; here they are only printed, so no
                // callback code executes.
                if (url.startsWith("javascript:")) {
                    System.out.println(url);
                }
            }
            RecordingWebView.loaded.clear();
        }
    }
}
