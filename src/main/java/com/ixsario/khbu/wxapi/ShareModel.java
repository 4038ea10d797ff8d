/*
 * Plain data holder for one WeChat share: texts, links, mini-program id and path, and images.
 */
package com.ixsario.khbu.wxapi;

import android.graphics.Bitmap;

public class ShareModel {
    public int modeType;
    public int type;
    public String title;
    public String content;
    public String imgurl;
    public String path;
    public String jumpurl;
    public String userName;
    public Bitmap bitmap;
}
