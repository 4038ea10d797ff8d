/*
 * A started, not bound, service that adds a small VideoView overlay to the window manager and
 * plays the stream URL saved in preferences under URL_BOFAGN. The static isStarted flag mirrors
 * the service's life so other code can check it. An EventBus event tagged
 * SUBSCRIBERCONFIG_REMOVEVIEW stops the service, and onDestroy then removes the overlay.
 */
package com.ixsario.khbu.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.VideoView;

import com.ixsario.khbu.utils.AppUtils;
import com.ixsario.khbu.utils.SharedUtils;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

/**
 * 小窗播放：在悬浮窗里继续播放保存的直播流
 */
public class FloatingVideoService extends Service {

    public static boolean isStarted = false;

    private WindowManager windowManager;
    private VideoView videoView;

    @Override
    public void onCreate() {
        super.onCreate();
        isStarted = true;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        EventBus.getDefault().register(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start request; showFloatingWindow itself keeps a second overlay from being
        // added.
        showFloatingWindow();
        return super.onStartCommand(intent, flags, startId);
    }

    private void showFloatingWindow() {
        // Without overlay permission nothing is shown, but the service keeps running until it is
        // stopped.
        if (videoView != null || !Settings.canDrawOverlays(this)) {
            return;
        }
        // A 135 by 240 dp window. Android 8.0 and later require TYPE_APPLICATION_OVERLAY for app
        // overlays, while older versions use TYPE_PHONE. FLAG_NOT_FOCUSABLE keeps key input going
        // to the app underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                AppUtils.dip2px(this, 135), AppUtils.dip2px(this, 240),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.END | Gravity.TOP;
        videoView = new VideoView(this);
        videoView.setVideoPath(SharedUtils.getStringSharedPreferences(this, "URL_BOFAGN"));
        windowManager.addView(videoView, params);
        videoView.start();
    }

    @Subscriber(tag = "SUBSCRIBERCONFIG_REMOVEVIEW")
    public void removeView(Object obj) {
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isStarted = false;
        EventBus.getDefault().unregister(this);
        if (videoView != null) {
            windowManager.removeView(videoView);
        }
    }
}
