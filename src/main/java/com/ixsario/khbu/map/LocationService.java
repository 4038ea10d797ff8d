/*
 * Wraps a Baidu LocationClient kept in a static field, so the instance methods and the static
 * setLocationOption all act on whichever client the latest constructor made. An instance must be
 * constructed before any other call. Options are set before start, and listeners registered here
 * receive the location results.
 */
package com.ixsario.khbu.map;

import android.content.Context;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * 百度定位客户端的封装：setLocationOption 作用于最近创建的 LocationClient
 */
public class LocationService {

    private static LocationClient client;

    public LocationService(Context context) {
        client = new LocationClient(context.getApplicationContext());
    }

    public static void setLocationOption(LocationClientOption option) {
        if (option != null && client != null) {
            if (client.isStarted()) {
                // Because a running client is stopped first, the caller must call start again for
                // the new option to take effect.
                client.stop();
            }
            client.setLocOption(option);
        }
    }

    //默认参数：打开 GPS，需要地址信息
    public LocationClientOption getDefaultLocationClientOption() {
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setIsNeedAddress(true);
        return option;
    }

    public void registerListener(BDAbstractLocationListener listener) {
        client.registerLocationListener(listener);
    }

    public void unregisterListener(BDAbstractLocationListener listener) {
        client.unRegisterLocationListener(listener);
    }

    public void start() {
        // Guarded so that a second start on a running client does nothing.
        if (!client.isStarted()) {
            client.start();
        }
    }

    public void stop() {
        client.stop();
    }
}
