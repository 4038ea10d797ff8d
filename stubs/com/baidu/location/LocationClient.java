// Stand-in for the Baidu location SDK (com.baidu.location), which no reachable registry serves:
// takes the device's last known position from LocationManager, its address from Geocoder,
// and hands one fix per start() to the listeners on the main thread.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> listeners = new CopyOnWriteArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;
    private int generation;

    public LocationClient(Context context) {
        this.context = context;
    }

    public void setLocOption(LocationClientOption option) { this.option = option; }
    public LocationClientOption getLocOption() { return option; }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterLocationListener(BDAbstractLocationListener listener) {
        listeners.remove(listener);
    }

    public synchronized boolean isStarted() { return started; }

    public synchronized void stop() {
        started = false;
        generation++;
    }

    public synchronized void start() {
        started = true;
        final int fix = ++generation;
        final LocationClientOption opt = option;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final BDLocation location = locate(opt);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(fix, location);
                    }
                });
            }
        }, "LocationClient").start();
    }

    private void deliver(int fix, BDLocation location) {
        synchronized (this) {
            if (!started || fix != generation) {
                return;
            }
        }
        for (BDAbstractLocationListener listener : listeners) {
            listener.onReceiveLocation(location);
        }
    }

    private BDLocation locate(LocationClientOption opt) {
        BDLocation result = new BDLocation();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location found = null;
        int type = BDLocation.TypeGpsLocation;
        if (opt.isOpenGps()) {
            found = lastKnown(manager, LocationManager.GPS_PROVIDER);
        }
        if (found == null) {
            found = lastKnown(manager, LocationManager.NETWORK_PROVIDER);
            type = BDLocation.TypeNetWorkLocation;
        }
        if (found == null) {
            result.setLocType(BDLocation.TypeServerError);
            return result;
        }
        result.setLocType(type);
        result.setLatitude(found.getLatitude());
        result.setLongitude(found.getLongitude());
        if (opt.isNeedAddress()) {
            fillAddress(result);
        }
        return result;
    }

    private static Location lastKnown(LocationManager manager, String provider) {
        if (manager == null) {
            return null;
        }
        try {
            return manager.getLastKnownLocation(provider);
        } catch (SecurityException e) {
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    private void fillAddress(BDLocation result) {
        List<Address> addresses;
        try {
            addresses = new Geocoder(context).getFromLocation(result.getLatitude(), result.getLongitude(), 1);
        } catch (IOException | IllegalArgumentException e) {
            return;
        }
        if (addresses == null || addresses.isEmpty()) {
            return;
        }
        Address a = addresses.get(0);
        result.setProvince(a.getAdminArea());
        result.setCity(a.getLocality());
        result.setDistrict(a.getSubLocality());
        result.setTown(a.getSubAdminArea());
        result.setStreet(a.getThoroughfare());
        result.setAddrStr(a.getAddressLine(0));
    }
}
