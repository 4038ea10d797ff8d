/*
 * Starts other apps by intent: a browser, Baidu Map driving directions, or the dialer with a
 * number filled in.
 */
package com.ixsario.khbu.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class Utils {

    /**
     * 用浏览器打开网址
     */
    public static void openLiuLanQi(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * 百度地图导航到指定坐标
     */
    public static void openBaiDuMap(Context context, String latitude, String longitude, String address) {
        // Coordinates are inserted as given, in bd09ll, and only the name is URL-encoded, so 39.9
        // and 116.4 yield destination=latlng:39.9,116.4 followed by the encoded name.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("baidumap://map/direction?destination=latlng:"
                + latitude + "," + longitude + "|name:" + Uri.encode(address) + "&coord_type=bd09ll&mode=driving")));
    }

    /**
     * 拨号界面
     */
    public static void call(Context context, String phone) {
        // ACTION_DIAL only opens the dialer, so no call permission is needed.
        context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
    }
}
