/*
 * Static helpers for screen size, the app's version name and code, a device-derived ID string and
 * dp-to-px conversion.
 */
package com.ixsario.khbu.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.UUID;

public class AppUtils {

    /**
     * @return {宽, 高}，单位 px
     */
    public static int[] getScreenHW(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    public static String getVersion(Context context) {
        try {
            return packageInfo(context).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns an empty string here, and getVersionCode returns 0, when the package lookup
            // fails.
            return "";
        }
    }

    public static int getVersionCode(Context context) {
        try {
            return packageInfo(context).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    private static PackageInfo packageInfo(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    /**
     * 由设备硬件信息得出的唯一标识，同一设备每次相同，不需要任何权限
     */
    public static String getUniquePsuedoID() {
        String devId = Build.BOARD + Build.BRAND + Build.DEVICE + Build.HARDWARE + Build.MANUFACTURER
                + Build.MODEL + Build.PRODUCT;
        // Each hashCode is an int widened to a long, so each half of the UUID carries 32 bits;
        // devices with identical build fields get the same string.
        return new UUID(devId.hashCode(), Build.FINGERPRINT.hashCode()).toString();
    }

    public static int dip2px(Context context, float dpValue) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 135 dp at density 1.5 is
        // 202.5, and adding 0.5 gives 203.
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
