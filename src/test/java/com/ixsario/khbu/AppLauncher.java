/*
 * Boots the app under Robolectric by resolving a MAIN/LAUNCHER intent to an activity class and
 * taking that activity through create, start and resume. It then lets queued main-thread work run
 * for a while. Finally it prints the loaded URL, whether the android bridge is attached, the
 * permissions last requested and whether a dialog is showing, then stops the backend started
 * through AppTestBase.
 */
package com.ixsario.khbu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import backend.ShopBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as Android's launcher does (MyApplication, then the manifest's launcher activity)
 * against the stand-in backend on loopback, and prints what it loaded and showed.
 * Run: mvn -q test -Dtest=AppLauncher (surefire's default includes skip this class).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        AppTestBase.startBackend();
        ShopBackend backend = AppTestBase.backend;
        android.content.Context app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
        System.out.println("application: " + app.getClass().getName());
        System.out.println("launcher activity: " + info.activityInfo.name);
        // An explicit component lets Robolectric build the resolved class with this same intent.
        main.setClassName(app, info.activityInfo.name);
        Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), main).setup().get();
        // 100 rounds of idling plus 20 ms sleeps give about two seconds for OkHttp callbacks,
        // which post through the main looper, to arrive and run.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Casts the content frame's first child to WebView; a launcher activity with other content
        // would throw here.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("backend: " + backend.baseUrl());
        System.out.println("loaded url: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("page bridge 'android': " + shadowOf(webView).getJavascriptInterface("android"));
        System.out.println("permissions asked: " + String.join(", ", shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        System.out.println("dialog shown: " + (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        backend.stop();
    }
}
