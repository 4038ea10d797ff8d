/*
 * Gives every test one shared ShopBackend and the helpers that drive HomeActy. A class-level hook
 * starts the server once per JVM and points the app's khbu.api and khbu.wxapi system properties at
 * it. Each test starts activities through start, which records their controllers so the After hook
 * can tear them down. Other helpers reach HomeActy's WebView and its "android" JavaScript
 * interface and read the last URL it loaded. They also poll the main looper until a page call, a
 * toast or another condition appears, and fail after ten seconds. onBridge runs a call on a
 * separate looper thread and blocks until it ends.
 */
package com.ixsario.khbu;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ixsario.khbu.js.JavaScriptClass;
import com.ixsario.khbu.ui.HomeActy;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import backend.ShopBackend;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Starts the stand-in backend once, points the app at it, and drives HomeActy and its page bridge. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Static so the server outlives each test class; the null check in startBackend keeps later
     * classes from starting a second one.
     */
    protected static ShopBackend backend;
    private static HandlerThread javaBridge;

    @BeforeClass
    public static void startBackend() {
        if (backend == null) {
            backend = new ShopBackend(Paths.get("stubs/backend/shop-data.json"));
            // Port 0 lets the server pick a free port, which baseUrl then reports.
            backend.start(0);
        }
        // Set again for every class, because a test may point khbu.api at another server for a
        // while.
        System.setProperty("khbu.api", backend.baseUrl());
        System.setProperty("khbu.wxapi", backend.baseUrl());
    }

    protected HomeActy home;
    /**
     * Holds the controllers in start order; JUnit makes a new instance for each test, so the list
     * covers only the current test.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    /** Destroys what a test started, so that no activity stays registered on the process-wide EventBus. */
    @After
    public void destroyActivities() {
        for (ActivityController<?> controller : started) {
            // Drives each activity through pause, stop and destroy in lifecycle order.
            controller.pause().stop().destroy();
        }
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup runs create, start, resume and makes the activity visible, so the returned
        // activity is already on screen.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    protected HomeActy startHome() {
        home = start(HomeActy.class, null);
        idle();
        return home;
    }

    protected WebView webView() {
        // Relies on the WebView being the first child of the content frame.
        return (WebView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
    }

    protected JavaScriptClass bridge() {
        return (JavaScriptClass) shadowOf(webView()).getJavascriptInterface("android");
    }

    protected String lastJs() {
        // The app sends page calls as javascript: URLs through loadUrl, so the last loaded URL is
        // also the last call made into the page.
        return shadowOf(webView()).getLastLoadedUrl();
    }

    /** Runs a bridge call as WebView does: on its JavaBridge thread, which has a Looper. */
    protected static void onBridge(Runnable call) {
        // Created lazily and reused by every later call.
        if (javaBridge == null) {
            javaBridge = new HandlerThread("JavaBridge");
            javaBridge.start();
        }
        AtomicBoolean done = new AtomicBoolean();
        new Handler(javaBridge.getLooper()).post(() -> {
            call.run();
            done.set(true);
        });
        // waitFor keeps idling the main looper while it waits, so a bridge call that posts work to
        // the main thread still completes.
        waitFor(done::get);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (network and IM answers arrive on it). */
    protected static void waitFor(BooleanSupplier condition) {
        // The ten-second deadline uses the wall clock, because background threads run in real
        // time.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            try {
                // The short sleep gives HTTP and IM threads time to post their answers before the
                // next idle.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected void waitJs(String expected) {
        waitFor(() -> expected.equals(lastJs()));
    }

    protected static void waitToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected <T extends Activity> T next(Activity from, Class<T> type) {
        // Pops the Intent that from last started and really starts it as an activity of the given
        // type.
        return start(type, shadowOf(from).getNextStartedActivity());
    }
}
