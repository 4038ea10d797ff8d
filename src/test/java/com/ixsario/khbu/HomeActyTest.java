/*
 * Exercises HomeActy and the JavaScript bridge it gives its page. Most tests start the home screen
 * against the shared backend and call one bridge method. They then check the javascript: call sent
 * back, a toast, a dialog, a started Intent or a stored preference. Update prompts come from a
 * second ShopBackend built from inline JSON. Location comes from a shadowed Geocoder and a faked
 * GPS position. Image picking and QR scanning come from crafted picker results and a camera frame.
 * Many checks wait on the main looper because HTTP and location answers arrive asynchronously.
 */
package com.ixsario.khbu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.location.Address;
import android.os.Environment;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ixsario.khbu.R;
import com.ixsario.khbu.http.OkhttpUtils;
import com.ixsario.khbu.js.JavaScriptClass;
import com.ixsario.khbu.ui.HomeActy;
import com.ixsario.khbu.ui.CaptureActivity;
import com.ixsario.khbu.utils.SharedUtils;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import backend.ShopBackend;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class HomeActyTest extends AppTestBase {

    @Test
    public void startLoadsHomePageWithBridgeAndAsksPermissions() {
        startHome();
        // The first URL loaded is the page itself, before any bridge call replaces it.
        assertEquals("http://client.shop.example/#/home", lastJs());
        assertNotNull(bridge());
        // Start-up asks for permissions and, against the shared backend, shows no dialog.
        assertTrue(shadowOf(home).getLastRequestedPermission().requestedPermissions.length > 0);
        assertNull(ShadowDialog.getLatestDialog());
    }

    private Dialog updateDialog(boolean compel) {
        // A one-off server whose only data is a version entry of 2, above the app's version 1.
        // Compel decides whether the update is forced.
        ShopBackend newer = new ShopBackend(JsonParser.parseString("{\"version\":{\"Version\":2,\"Compel\":"
                + compel + ",\"Url\":\"http://client.shop.example/app.apk\"}}").getAsJsonObject());
        newer.start(0);
        // Only khbu.api is switched, and before startHome, because the dialog appears during
        // start-up with no bridge call.
        System.setProperty("khbu.api", newer.baseUrl());
        try {
            startHome();
            waitFor(() -> ShadowDialog.getLatestDialog() != null);
            // Drops anything started during start-up, so the callers see only the Intent the
            // dialog's button starts.
            shadowOf(home).clearNextStartedActivities();
            return ShadowDialog.getLatestDialog();
        } finally {
            newer.stop();
            System.setProperty("khbu.api", backend.baseUrl());
        }
    }

    @Test
    public void forcedUpdateOffersOnlyUpdateWhichOpensBrowserAndExits() {
        Dialog dialog = updateDialog(true);
        Button neg = dialog.findViewById(R.id.btn_neg);
        Button pos = dialog.findViewById(R.id.btn_pos);
        // A forced update hides the put-off button.
        assertEquals(View.GONE, neg.getVisibility());
        assertEquals("立即更新", pos.getText().toString());
        pos.performClick();
        // The update button opens the APK URL as the Intent's data and finishes home.
        assertEquals("http://client.shop.example/app.apk", shadowOf(home).getNextStartedActivity().getDataString());
        assertTrue(home.isFinishing());
    }

    @Test
    public void optionalUpdateCanBePutOff() {
        Dialog dialog = updateDialog(false);
        Button neg = dialog.findViewById(R.id.btn_neg);
        assertEquals("暂不更新", neg.getText().toString());
        neg.performClick();
        assertFalse(dialog.isShowing());
        // Putting the update off only closes the dialog: no Intent is started and home keeps
        // running.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertFalse(home.isFinishing());
    }

    @Test
    public void versionGoesToThePage() {
        startHome();
        bridge().getVersionName();
        waitJs("javascript:getVersionName('1.0')");
        bridge().getVersion();
        waitJs("javascript:getVersion(1)");
    }

    @Test
    public void deviceIdIsStableAndStatusBarIsZero() {
        startHome();
        bridge().getPhoneUnique();
        // The id's value is not known ahead, so the first answer is captured and the later one
        // must match it exactly.
        waitFor(() -> lastJs().startsWith("javascript:getPhoneUnique('"));
        String first = lastJs();
        bridge().getNavHight();
        // Robolectric's window gives a status bar height of 0.
        waitJs("javascript:setStatusBarH(0)");
        bridge().getPhoneUnique();
        waitJs(first);
        // Longer than the call with empty quotes, so the id is not empty.
        assertTrue(first.length() > "javascript:getPhoneUnique('')".length());
    }

    @Test
    public void cacheSizeThenClear() throws Exception {
        startHome();
        File cached = new File(home.getCacheDir(), "page/data.bin");
        cached.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(cached)) {
            // 3 * 1024 * 1024 / 2 = 1572864 bytes, which the app reports as 1.50MB: sizes count in
            // units of 1024 and show two decimals.
            out.write(new byte[3 * 1024 * 1024 / 2]);
        }
        bridge().getCacheSize();
        waitJs("javascript:getCacheSize('1.50MB')");
        bridge().cleanCache();
        // After clearing, the app reports the new size itself, as 0KB.
        waitJs("javascript:getCacheSize('0KB')");
        assertFalse(cached.exists());
        bridge().getCacheSize();
        // lastJs already holds the 0KB call, so this only checks that asking again with the file
        // gone sends nothing else.
        idle();
        assertEquals("javascript:getCacheSize('0KB')", lastJs());
    }

    private File png(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An 8x8 PNG is a real, decodable image for upload and save.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static Intent picked(String... paths) {
        ArrayList<LocalMedia> media = new ArrayList<>();
        for (String path : paths) {
            LocalMedia one = new LocalMedia();
            // Only the cut path is set, so the app must read picked images from getCutPath.
            one.setCutPath(path);
            media.add(one);
        }
        return new Intent().putParcelableArrayListExtra(PictureConfig.EXTRA_RESULT_SELECTION, media);
    }

    @Test
    public void uploadPicksImagesSendsTheirUrlsAndReportsFailure() throws Exception {
        startHome();
        // type 3 must come back as the last argument of getImageURL, and count 2 becomes the
        // picker's maximum selection.
        bridge().uploadImage("{\"type\":3,\"count\":2}");
        idle();
        Intent picker = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(2, PictureSelectionConfig.getInstance().maxSelectNum);
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, picked(png("a.png").getPath(), png("b.png").getPath()));
        String files = backend.baseUrl() + "files/";
        // The answer escapes slashes as \/, undone before matching. The page gets both backend
        // file URLs joined by a comma, then the type.
        waitFor(() -> lastJs().replace("\\/", "/").matches("javascript:getImageURL\\(\"" + files + "[^,]+\\.png," + files + "[^,]+\\.png\",3\\)"));
        // A path with no file makes the upload fail, which shows only as a toast.
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, picked("/no/such/image.png"));
        waitToast("图片上传失败");
    }

    @Test
    public void scanDecodesQrCodeFromCamera() throws Exception {
        startHome();
        bridge().scanQRCode();
        idle();
        ShadowActivity.IntentForResult scan = shadowOf(home).getNextStartedActivityForResult();
        // Registers one camera so CaptureActivity can open it under Robolectric.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        CaptureActivity capture = next(home, CaptureActivity.class);
        SurfaceView surface = (SurfaceView) ((ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0);
        SurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // The callback list is copied first, so a callback may add or remove callbacks while it
        // runs.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        // Reads CaptureActivity's private camera field by reflection to get the opened camera and
        // its preview size.
        Field field = CaptureActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(capture);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A square code whose side equals the preview height, so it fits inside the width x height
        // frame.
        BitMatrix code = new QRCodeWriter().encode("shop:order-42", BarcodeFormat.QR_CODE, size.height, size.height);
        // YUV 4:2:0 size: width*height luminance bytes plus half as many chroma bytes. For
        // example, 640x480 gives 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // A white frame. Dark modules go only into the luminance plane, where row y starts at
        // y*width.
        Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    frame[y * size.width + x] = 0;
                }
            }
        }
        // One frame must be enough for the activity to decode and finish.
        shadowOf(camera).invokePreviewCallback(frame);
        assertTrue(capture.isFinishing());
        // Hands CaptureActivity's result to home by hand, as the framework would.
        shadowOf(home).receiveResult(scan.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        waitJs("javascript:setQrCode(\"shop:order-42\")");
    }

    /** The device's geocoder service: one address for any position. */
    @Implements(Geocoder.class)
    public static class HangzhouGeocoder {
        /**
         * Ignores the position and maxResults and returns this single address.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.CHINA);
            address.setAdminArea("浙江省");
            address.setLocality("杭州市");
            address.setSubLocality("西湖区");
            address.setThoroughfare("西湖路");
            address.setAddressLine(0, "浙江省杭州市西湖区西湖路1号");
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = HangzhouGeocoder.class)
    public void locationWithFixSendsAddress() {
        grantLocationWithFix();
        startHome();
        bridge().startLocation();
        waitFor(() -> lastJs().startsWith("javascript:setLocal(1,"));
        // The address travels as a JSON string inside a quoted argument, hence the escaped quotes.
        // Keys, including the spelling longtitude, are exactly as the app writes them.
        assertEquals("javascript:setLocal(1,\"{\\\"Province\\\":\\\"浙江省\\\",\\\"city\\\":\\\"杭州市\\\",\\\"District\\\":\\\"西湖区\\\","
                + "\\\"Street\\\":\\\"西湖路\\\",\\\"addr\\\":\\\"浙江省杭州市西湖区西湖路1号\\\",\\\"latitude\\\":30.25,\\\"longtitude\\\":120.16}\")", lastJs());
    }

    private static void grantLocationWithFix() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.25);
        fix.setLongitude(120.16);
        // 30.25 and 120.16 reappear as latitude and longtitude in setLocal, so the app uses this
        // last known GPS position.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    @Test
    public void locationStopsWhenHomeIsDestroyed() throws Exception {
        grantLocationWithFix();
        // Built directly, not through start, because this test destroys the activity itself and
        // the After hook would destroy it a second time.
        ActivityController<HomeActy> controller = Robolectric.buildActivity(HomeActy.class).setup();
        home = controller.get();
        home.getLocation(null);
        controller.pause().stop().destroy();
        // Waits for any thread named LocationClient to end, so a late answer would already be
        // posted before idle runs.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("LocationClient")) {
                thread.join();
            }
        }
        idle();
        // The page still shows its first load, so no setLocal call came after destroy.
        assertEquals("http://client.shop.example/#/home", lastJs());
    }

    @Test
    public void locationWithoutFixOrPermissionSendsFailure() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        startHome();
        bridge().startLocation();
        // Permission granted but no position: failure code 2 with an empty string.
        waitJs("javascript:setLocal(2,'')");
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // Replaces lastJs so the later waitJs cannot match the earlier failure call.
        webView().loadUrl("about:blank");
        bridge().startLocation();
        idle();
        // Asked while the start-up request still shows, so answered at once as cancelled: not denied for good.
        assertNull(ShadowToast.getTextOfLatestToast());
        // Granting lets the next request go out. Answering that one with a denial must send
        // failure code 2 and the permanent-denial toast.
        answerPermissions(PackageManager.PERMISSION_GRANTED);
        bridge().startLocation();
        idle();
        answerPermissions(PackageManager.PERMISSION_DENIED);
        waitJs("javascript:setLocal(2,'')");
        assertEquals("被永久拒绝授权，请手动授予权限", ShadowToast.getTextOfLatestToast());
    }

    private void answerPermissions(int answer) {
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, answer);
        // Feeds the answer through the activity-result path the framework uses for permission
        // requests, with one result per requested permission.
        shadowOf(home).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK,
                new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    @Test
    public void mapPhoneAndBrowserOpenTheirScreens() {
        startHome();
        // Coordinates arrive as strings, and the map Intent must carry them as latlng in latitude,
        // longitude order.
        bridge().mapNavigation("{\"latitude\":\"30.25\",\"longitude\":\"120.16\",\"address\":\"西湖\"}");
        Intent map = shadowOf(home).getNextStartedActivity();
        assertTrue(map.getDataString(), map.getDataString().startsWith("baidumap://map/direction?destination=latlng:30.25,120.16|name:"));
        bridge().telePhone("10086");
        Intent dial = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
        bridge().jumpBrowser("http://client.shop.example/help");
        assertEquals("http://client.shop.example/help", shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void closeAppNeedsSecondTapWithinOneAndHalfSeconds() {
        startHome();
        bridge().closeApp();
        assertEquals("再点击一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        // Backdates the last tap by two seconds, past the 1.5-second window, so the next tap
        // counts as a first tap and shows the toast again.
        bridge().exitTime = System.currentTimeMillis() - 2000;
        bridge().closeApp();
        assertFalse(home.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
        // Comes within the window of the previous tap, so this one finishes home.
        bridge().closeApp();
        assertTrue(home.isFinishing());
    }

    @Test
    public void userDataIsStoredAndForgottenOnLogOut() {
        startHome();
        bridge().getClientId("cid-1");
        assertEquals("cid-1", SharedUtils.getStringSharedPreferences(home, "uClientId"));
        bridge().setUserInfo("{\"ID\":\"u-7\",\"sNickName\":\"小王\",\"sHeadImage\":\"http://img/h.png\"}");
        // uClientId, first set by getClientId, is overwritten with the user's ID.
        assertEquals("u-7", SharedUtils.getStringSharedPreferences(home, "uClientId"));
        assertEquals("小王", SharedUtils.getStringSharedPreferences(home, "USER_NAME"));
        assertEquals("http://img/h.png", SharedUtils.getStringSharedPreferences(home, "HEAD_IMAGE"));
        bridge().exitApp();
        // The clearing is checked only after idle, so it may be posted to the main thread.
        idle();
        for (String key : new String[]{"uClientId", "USER_NAME", "HEAD_IMAGE"}) {
            // Cleared keys read back as the empty string, not null.
            assertEquals("", SharedUtils.getStringSharedPreferences(home, key));
        }
    }

    @Test
    public void saveImageStoresFetchedImage() throws Exception {
        startHome();
        String[] url = new String[1];
        // Uploads a PNG straight through OkhttpUtils to get a URL the backend will serve: filePath
        // in its JSON answer.
        new OkhttpUtils(home, new OkhttpUtils.OkHttpListener() {
            @Override
            public void success(int type, String result) {
                url[0] = JsonParser.parseString(result).getAsJsonObject().get("filePath").getAsString();
            }

            @Override
            public void error(int type, String result) {
            }
        }).uploadImage(png("save.png").getPath(), 0);
        waitFor(() -> url[0] != null);
        JavaScriptClass page = bridge();
        // Run on the bridge thread, as WebView would run a page's call.
        onBridge(() -> page.saveImage(url[0]));
        waitToast("保存成功了");
        // Exactly one file lands in the app's external Pictures directory.
        assertEquals(1, home.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles().length);
        // A URL the backend has no file for must end in the failure toast.
        onBridge(() -> page.saveImage(backend.baseUrl() + "files/missing.png"));
        waitToast("保存失败了");
    }
}
