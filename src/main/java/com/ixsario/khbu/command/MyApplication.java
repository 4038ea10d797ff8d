/*
 * Initializes app-wide services once per process: the global context, the WeChat API used by
 * WXPay, the toast library and the Rong IM client. It also tracks every live activity so that
 * AppExit can finish them all. Lifecycle callbacks registered in onCreate add each activity when
 * it is created and drop it when it is destroyed.
 */
package com.ixsario.khbu.command;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.hjq.toast.ToastUtils;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.rong.imlib.RongIMClient;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {

    public static Context applicationContext;
    //屏幕宽高
    public static int W, H;
    public static IWXAPI api;

    private static final List<Activity> activities = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        applicationContext = this;
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        // registerApp must follow createWXAPI with the same app ID before WXPay can send requests
        // through api.
        api.registerApp("YOUR_WECHAT_APP_ID");
        ToastUtils.init(this);
        RongIMClient.init(this, "YOUR_RONG_APP_KEY");
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                activities.add(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activities.remove(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }
        });
    }

    /**
     * 退出应用：关闭所有打开的界面
     */
    public static void AppExit() {
        // Iterates a copy because finishing an activity leads to onActivityDestroyed removing it
        // from the live list.
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
    }
}
