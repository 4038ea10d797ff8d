/*
 * Bridges a WebView page to native code: each @JavascriptInterface method can be called from page
 * script, and many of them only post an EventBus event whose string tag selects the action,
 * leaving the work to whichever subscriber handles that tag. The others act directly: they save
 * images through Glide, write strings to shared preferences, start WeChat login or sharing, and
 * open LiveActy. The Activity passed to the constructor is the context for all of this. exitTime
 * carries state from one finishApp call to the next, and shareAction overwrites the bitmap and
 * futureTarget fields on each call. Every public method is void, so nothing is returned to the
 * page.
 */
package com.ixsario.khbu.js;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.ixsario.khbu.command.MyApplication;
import com.ixsario.khbu.rong.RongUtils;
import com.ixsario.khbu.ui.LiveActy;
import com.ixsario.khbu.utils.FileUtils;
import com.ixsario.khbu.utils.SharedUtils;
import com.ixsario.khbu.utils.StringUtils;
import com.ixsario.khbu.utils.ToastUtil;
import com.ixsario.khbu.utils.Utils;
import com.ixsario.khbu.wxapi.ShareModel;
import com.ixsario.khbu.wxapi.ShareUtils;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.json.JSONObject;
import org.simple.eventbus.EventBus;

public class JavaScriptClass {
    /**
     * Serves as the context for Glide, toasts, preferences and startActivity; finishApp also
     * finishes it.
     */
    public Activity activity;
    /**
     * Holds the image of the most recent web share; each shareAction call of type 0 or 1 replaces
     * it.
     */
    private Bitmap bitmap;
    private FutureTarget<Bitmap> futureTarget;

    public JavaScriptClass(Activity ac) {
        this.activity = ac;
    }

    /**
     * Time in milliseconds of the last exit prompt; the starting value of 0 makes the first
     * finishApp call always show the prompt.
     */
    public long exitTime = 0;


    /**
     * 退出应用
     */
    @JavascriptInterface
    public void closeApp(){
        // Because this delegates to finishApp, the page must call it twice within 1500 ms to
        // really exit.
        finishApp();
    }



    /**
     * 保存图片
     *
     * @param imgUrl 图片的地址
     */
    @JavascriptInterface
    public void saveImage(String imgUrl) {
        try {
            // Glide loads asynchronously, so the result toast comes from the callbacks below, not
            // from this method.
            Glide.with(activity)
                    .asBitmap()
                    .load(imgUrl)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            // The file name is the current time in milliseconds as a digit string,
                            // so saves made at different milliseconds get different names.
                            boolean isSave = FileUtils.saveBitmap(activity, resource, System.currentTimeMillis() + "");
                            if (isSave) {
                                ToastUtil.showShortToast(activity, "保存成功了");
                            } else {
                                ToastUtil.showShortToast(activity, "保存失败了");

                            }

                        }

                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            // A failed download shows the same message as a failed write, so the
                            // page user cannot tell them apart.
                            ToastUtil.showShortToast(activity, "保存失败了");
                        }
                    });
        } catch (Exception e) {
            // Only exceptions thrown while building the request end up here; load failures arrive
            // through onLoadFailed instead.
            ToastUtil.showShortToast(activity, "保存失败了");
        }
    }
    /**
     * 获取缓存大小
     */
    @JavascriptInterface
    public void getCacheSize() {
        // The payload is an empty Object; subscribers recognise the request by the tag alone.
        EventBus.getDefault().post(new Object(), "SUBSCRIBERCONFIG_GET_CACHE");
    }


    /**
     * 清除缓存
     */
    @JavascriptInterface
    public void cleanCache() {
        EventBus.getDefault().post(new Object(), "SUBSCRIBERCONFIG_CLEAR_CACHE");
    }

    //支付
    @JavascriptInterface
    public void  payAction(String orderInfoAli) {
        // The page's order string is forwarded unchanged as the payload.
        EventBus.getDefault().post(orderInfoAli, "SUBSCRIBERCONFIG_PAY");
    }




    /**
     * 点击导航
     *
     * @param location 位置的json 串
     */
    @JavascriptInterface
    public void mapNavigation(String location) {
        try {
            // Expects a JSON object with string-readable keys latitude, longitude and address,
            // e.g. {"latitude":"31.2","longitude":"121.4","address":"x"}; a parse error or missing
            // key is swallowed and nothing opens.
            JSONObject jsonObject = new JSONObject(location);
            Utils.openBaiDuMap(activity,jsonObject.getString("latitude"),jsonObject.getString("longitude"),jsonObject.getString("address") );
        } catch (Exception e) {
        }
    }
    /**
     * 开启定位
     */
    @JavascriptInterface
    public void startLocation() {
        EventBus.getDefault().post(new Object(), "SUBSCRIBERCONFIG_LOCATION");
    }
    /**
     * 获取版本名称
     */
    @JavascriptInterface
    public void getVersionName() {
        EventBus.getDefault().post(new Object(), "SUBSCRIBERCONFIG_GET_VERSIONNAME");
    }




    /**
     * 状态栏高度
     */
    @JavascriptInterface
    public void getNavHight() {
        EventBus.getDefault().post(new Object(), "SUBSCRIBERCONFIG_GETNAVHIGHT");
    }
    /**
     * 获取版本号
     */
    @JavascriptInterface
    public void getVersion() {
        EventBus.getDefault().post(new Object(), "SUBSCRIBERCONFIG_GET_VERSION");
    }

    /**
     * 去获取原生获取手机唯一标识符
     *
     */
    @JavascriptInterface
    public void getPhoneUnique() {
        EventBus.getDefault().post(new Object(), "SUBSCRIBERCONFIG_PHONE_UNIQUE");
    }

    /**
     * 退出应用
     */
    public void finishApp() {
        // Double-press exit: a prompt at t=10000 followed by a call at 11200 gives 1200 ≤ 1500 and
        // exits, while a call at 11600 only shows the prompt again and restarts the window.
        if ((System.currentTimeMillis() - exitTime) > 1500) {
            Toast.makeText(activity, "再点击一次退出", Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
            // Runs the application-wide exit before finishing this activity.
            MyApplication.AppExit();
            activity.finish();
        }
    }
    /**
     * 调用扫一扫
     */
    @JavascriptInterface
    public void scanQRCode() {
        EventBus.getDefault().post(new Object(), "SUBSCRIBERCONFIG_SCANQRCODE");
    }

    /**
     * 获取cid
     */
    @JavascriptInterface
    public void getClientId(String cid) {
        // Writes the same "uClientId" key that setUserInfo overwrites with the user ID.
        SharedUtils.saveStringSharePerferences(activity, "uClientId", cid);
    }

    /**
     * 保存用户信息
     */
    @JavascriptInterface
    public void setUserInfo(String userInfo) {
        try {
            // getString throws on a missing key, and the writes happen in order, so a missing
            // sNickName leaves uClientId already updated but the name and head image unchanged.
            JSONObject jsonObject = new JSONObject(userInfo);
            SharedUtils.saveStringSharePerferences(activity,"uClientId",jsonObject.getString("ID"));
            SharedUtils.saveStringSharePerferences(activity,"USER_NAME",jsonObject.getString("sNickName"));
            SharedUtils.saveStringSharePerferences(activity,"HEAD_IMAGE",jsonObject.getString("sHeadImage"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }




    /**
     * 跳转微信登陆
     *
     * @param type 0.微信登陆
     */
    @JavascriptInterface
    public void loginAPP(int type) {
        // Only type 0 is handled; any other value does nothing.
        if (type == 0) {
            // The flag is stored before the request is sent, so it is set even if sending fails.
            SharedUtils.saveBooleanSharePerferences(activity, "isLoginWeiXin", true);
            Toast.makeText(activity, "微信授权中，请稍后...", Toast.LENGTH_SHORT).show();
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "wechat_sdk_demo_test";
            // The request goes through the shared api instance held by MyApplication.
            MyApplication.api.sendReq(req);
        }
    }

    /**
     * 拨打电话
     */
    @JavascriptInterface
    public void telePhone(String telePhone) {
        Utils.call(activity, telePhone);
    }
    /**
     * 退出登录
     */
    @JavascriptInterface
    public void exitApp() {
        // The payload is the Integer 0.
        EventBus.getDefault().post(0, "SUBSCRIBERCONFIG_LOGIN_OUT");
    }



    /**
     * 跳转浏览器
     */
    @JavascriptInterface
    public void jumpBrowser(String jumpUrl) {
        Utils.openLiuLanQi(activity, jumpUrl);

    }



    /**
     * 分享：type 0、1 分享网页，5 分享小程序
     */
    @JavascriptInterface
    public void shareAction(String shareInfo) {
        try {
            JSONObject jsonObject = new JSONObject(shareInfo);
            // org.json's getInt also accepts a numeric string such as "1"; any type other than 0,
            // 1 or 5 falls through the switch silently, with no toast.
            int type = jsonObject.getInt("type");
            switch (type) {
                case 0:
                    // submit() starts the load, and get() blocks the calling thread until the
                    // bitmap arrives; a failed load throws, so control jumps to the catch and the
                    // share is skipped.
                    futureTarget = Glide.with(activity).asBitmap().load(jsonObject.getString("imageurl")).submit();
                    bitmap = futureTarget.get();
                    ShareUtils.wechatShare(0, activity, jsonObject.getString("linkurl"), jsonObject.getString("title"), jsonObject.getString("content"), bitmap);
                break;
                // Same as case 0 except that 1 is passed to wechatShare as the first argument.
                case 1:
                    futureTarget = Glide.with(activity).asBitmap().load(jsonObject.getString("imageurl")).submit();
                    bitmap = futureTarget.get();
                    ShareUtils.wechatShare(1, activity, jsonObject.getString("linkurl"), jsonObject.getString("title"), jsonObject.getString("content"), bitmap);
                break;
                case 5:
                    // This type passes the image URL itself, without loading a bitmap, and uses
                    // linkurl for both jumpurl and path.
                    ShareModel shareModel = new ShareModel();
                    shareModel.imgurl = jsonObject.getString("imageurl");
                    shareModel.title = jsonObject.getString("title");
                    shareModel.content = jsonObject.getString("content");
                    shareModel.jumpurl = jsonObject.getString("linkurl");
                    shareModel.userName = jsonObject.getString("sOriginalId");
                    shareModel.path = jsonObject.getString("linkurl");
                    ShareUtils.shareToMiniWX(activity, shareModel);
                    break;
            }
        } catch (Exception e) {
            // Reached on bad JSON, a missing key or a failed image load.
            ToastUtil.showShortToast(activity, "分享失败！");
        }

    }

    /**
     * 发起直播
     */
    @JavascriptInterface
    public void playLive(String str) {
        try {
            // The ID is saved first; token, URL and room are then read, and all of them must be
            // present before anything else happens.
            JSONObject jsonObject = new JSONObject(str);
            SharedUtils.saveStringSharePerferences(activity, "uLiveId", jsonObject.getString("ID"));
            JSONObject objectZhubo = jsonObject.getJSONObject("ryUser");
            String token = objectZhubo.getString("Token");
            String bofang = jsonObject.getString("sLiveUrl");
            String roomID = jsonObject.getString("sStreamId");
            // The chat room with this ID is left, and the REMOVEVIEW event is posted, before
            // LiveActy starts.
            RongUtils.quitChatRoom(roomID);
            EventBus.getDefault().post(new Object(), "SUBSCRIBERCONFIG_REMOVEVIEW");
            activity.startActivity(new Intent(activity, LiveActy.class).putExtra("bofang",  bofang).putExtra("token", token).putExtra("roomId", roomID));
            // These writes run after startActivity, and the staff and user blocks are read after
            // it too, so a missing key there still opens LiveActy but silently skips the remaining
            // saves.
            SharedUtils.saveStringSharePerferences(activity, "URL_BOFAGN", bofang);
            SharedUtils.saveStringSharePerferences(activity, "TOKEN", token);
            SharedUtils.saveStringSharePerferences(activity, "ROOM_ID", roomID);
            JSONObject objectStaff = jsonObject.getJSONObject("staff");
            // An empty name is not saved, so the previously stored value stays.
            if (!StringUtils.isEmpty(objectStaff.getString("sName"))) {
                SharedUtils.saveStringSharePerferences(activity, "USER_NAME_ZHUBO", objectStaff.getString("sName"));
            }
            if (!StringUtils.isEmpty(objectStaff.getString("sHeadImage"))) {
                SharedUtils.saveStringSharePerferences(activity, "HEAD_IMAGE_ZHUBO", objectStaff.getString("sHeadImage"));
            }
            JSONObject objectuser = jsonObject.getJSONObject("user");
            if (!StringUtils.isEmpty(objectuser.getString("sName"))) {
                // Uses the same USER_NAME key as setUserInfo, so a non-empty value here overwrites
                // it.
                SharedUtils.saveStringSharePerferences(activity, "USER_NAME", objectuser.getString("sName"));
            }
            if (!StringUtils.isEmpty(objectuser.getString("sHeadImgage"))) {
                SharedUtils.saveStringSharePerferences(activity, "HEAD_IMAGE", objectuser.getString("sHeadImgage"));
            }
        } catch (Exception e) {

        }
    }
    //上传照片
    @JavascriptInterface
    public void uploadImage(String jsonPicker) {
        // The picker JSON is forwarded unchanged as the payload.
        EventBus.getDefault().post(jsonPicker, "SUBSCRIBERCONFIG_UPLOAD_IMG");
    }
}
