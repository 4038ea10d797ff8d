/*
 * Hosts the shop web page in myWebView and acts as its native bridge. EventBus subscribers, each
 * keyed by a tag, take requests from the page: scanning, image upload, payment, location, cache
 * size, version, logout. Each one does the native work and answers by loading a "javascript:" URL
 * that calls a page function. Network replies come back through success/error, where the integer
 * type picks the handling: 0 is an image upload and 1 is the app version check. Images upload one
 * at a time from selectList, and their server paths collect in strImg until the queue is empty.
 */
package com.ixsario.khbu.ui;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.ixsario.khbu.R;
import com.ixsario.khbu.alipay.AlipayManager;
import com.ixsario.khbu.command.MyApplication;
import com.ixsario.khbu.http.OkhttpUtils;
import com.ixsario.khbu.map.LocationService;
import com.ixsario.khbu.model.WxPayModel;
import com.ixsario.khbu.other.GlideEngine;
import com.ixsario.khbu.utils.AppUtils;
import com.ixsario.khbu.utils.DataCleanManager;
import com.ixsario.khbu.utils.SharedUtils;
import com.ixsario.khbu.utils.StringUtils;
import com.ixsario.khbu.utils.ToastUtil;
import com.ixsario.khbu.utils.Utils;
import com.ixsario.khbu.weight.dialog.AlertDialog;
import com.ixsario.khbu.wxapi.WXPay;
import com.hjq.permissions.OnPermission;
import com.hjq.permissions.XXPermissions;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.tools.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

public class HomeActy extends BaseActivity implements OkhttpUtils.OkHttpListener {

    /**
     * Request code that onActivityResult matches to recognise a result coming back from
     * CaptureActivity.
     */
    private final static int REQUEST_SCAN = 0;

    /**
     * Queue of picked images still to upload; its head is the upload in flight, and each
     * successful reply removes it.
     */
    private List<LocalMedia> selectList = new ArrayList<>();
    /**
     * count caps how many images the picker allows; type is stored only to be echoed back to
     * getImageURL with the finished paths.
     */
    private int count, type;
    /**
     * Comma-joined server file paths of the images uploaded so far; uploadImg resets it to empty
     * for each new request.
     */
    private String strImg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lets the tagged subscriber methods below receive posts; onDestroy
        // unregisters it.
        EventBus.getDefault().register(this);

        myWebView.loadUrl("http://client.shop.example/#/home");

        MyApplication.W = AppUtils.getScreenHW(this)[0];
        MyApplication.H = AppUtils.getScreenHW(this)[1];

        getPermissions();
        // Must be created before getAppVersion, which posts its request through okhttpUtils.
        okhttpUtils = new OkhttpUtils(this, this);
        getAppVersion();
    }

    /**
     * Asks for storage, camera, audio and location permissions in one request. A grant needs no
     * action, and only a permanent denial (quick true) leads to the toast and the system settings
     * page.
     */
    private void getPermissions() {
        XXPermissions.with(this)
                .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .permission(Manifest.permission.READ_EXTERNAL_STORAGE)
                .permission(Manifest.permission.CAMERA)
                .permission(Manifest.permission.RECORD_AUDIO)
                .permission(Manifest.permission.ACCESS_COARSE_LOCATION)
                .permission(Manifest.permission.ACCESS_FINE_LOCATION)
                .request(new OnPermission() {
                    @Override
                    public void hasPermission(List<String> granted, boolean isAll) {

                    }

                    @Override
                    public void noPermission(List<String> denied, boolean quick) {
                        // A denial that is not permanent does nothing, so the request runs again
                        // on the next call.
                        if (quick) {
                            ToastUtil.showLongToast(MyApplication.applicationContext, "被永久拒绝授权，请手动授予权限");
                            //如果是被永久拒绝就跳转到应用权限系统设置页面
                            XXPermissions.startPermissionActivity(MyApplication.applicationContext);
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Stops any running location request so its listener no longer loads script into this
        // page.
        stopLocation();
    }


    /**
     * The payload is ignored; the scanned code comes back in onActivityResult under REQUEST_SCAN.
     */
    @Subscriber(tag = "SUBSCRIBERCONFIG_SCANQRCODE")
    public void scanQRCode(Object str) {
        Intent intent = new Intent(this, CaptureActivity.class);
        startActivityForResult(intent, REQUEST_SCAN);
    }


    @Subscriber(tag = "SUBSCRIBERCONFIG_WX_LOGIN_USERENTITY")
    void bindWx(String userEntity) {
        try {
            // jsString turns userEntity into a valid JavaScript string literal, and it is passed
            // with status 0; any exception is swallowed.
            myWebView.loadUrl("javascript:loginCallback(0," + jsString(userEntity) + ")");
        } catch (Exception e) {
        }
    }

    /**
     * Expects JSON such as {"type":1,"count":3}. If it is malformed or a key is missing, the
     * exception is swallowed and no picker opens, but strImg has already been cleared.
     */
    @Subscriber(tag = "SUBSCRIBERCONFIG_UPLOAD_IMG")
    public void uploadImg(String jsonPicker) {
        try {
            strImg = "";
            // The permission request is fired again here, and the picker opens without waiting for
            // its answer.
            getPermissions();
            JSONObject js = new JSONObject(jsonPicker);
            type = js.getInt("type");
            count = js.getInt("count");
            openPicture(count);
        } catch (Exception e) {
        }
    }

    @Subscriber(tag = "SUBSCRIBERCONFIG_GET_CACHE")
    public void getCache(Object str) {
        try {
            // If measuring fails, the page still receives '0KB' from the catch block.
            String cache = DataCleanManager.getTotalCacheSize(this);
            myWebView.loadUrl("javascript:getCacheSize('" + cache + "')");
        } catch (Exception e) {
            myWebView.loadUrl("javascript:getCacheSize('0KB')");
        }
    }

    @Subscriber(tag = "SUBSCRIBERCONFIG_CLEAR_CACHE")
    public void clearCache(Object str) {
        DataCleanManager.clearAllCache(this);
        // Reports 0KB right after clearing, without measuring again.
        myWebView.loadUrl("javascript:getCacheSize('0KB')");
    }


    /**
     * Expects JSON with an integer type. For 0 (WeChat), content is itself a JSON string whose six
     * fields are copied into WxPayModel; for 1 (Alipay), content is passed on as is. Other type
     * values do nothing, and any parse error or missing field shows the failure toast.
     */
    @Subscriber(tag = "SUBSCRIBERCONFIG_PAY")
    public void payAction(String strJson) {
        try {
            JSONObject js = new JSONObject(strJson);
            switch (js.getInt("type")) {
                case 0://wx
                    JSONObject wxjs = new JSONObject(js.getString("content"));

                    WxPayModel wxPayModel = new WxPayModel();
                    wxPayModel.appid = wxjs.getString("appid");
                    wxPayModel.noncestr = wxjs.getString("noncestr");
                    wxPayModel.partnerid = wxjs.getString("partnerid");
                    wxPayModel.prepayid = wxjs.getString("prepayid");
                    wxPayModel.timestamp = wxjs.getString("timestamp");
                    wxPayModel.sign = wxjs.getString("sign");

                    new WXPay().myWxPay(this, wxPayModel);
                    break;
                case 1://ali
                    new AlipayManager(this).payAction(js.getString("content"));
                    break;
            }
        } catch (Exception e) {
            showToast("支付失败");
        }
    }

    /**
     * The payment outcome arrives on its own tag: true calls paySuccess() and false calls
     * payFail() in the page.
     */
    @Subscriber(tag = "SUBSCRIBERCONFIG_PAY_SUCCESSS")
    public void paySuccess(boolean bl) {
        if (bl)
            myWebView.loadUrl("javascript:paySuccess()");
        else
            myWebView.loadUrl("javascript:payFail()");
    }


    /**
     * Works as a one-shot listener, stopping the service before reading, so only the first fix is
     * reported. A usable fix sends status 1 with address parts and coordinates under the keys
     * exactly as written, including "longtitude". A null location, a server error or an exception
     * sends status 2 with an empty string.
     */
    private BDAbstractLocationListener mListener = new BDAbstractLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation location) {
            stopLocation();
            try {
                if (location != null && location.getLocType() != BDLocation.TypeServerError) {
                    JSONObject js = new JSONObject();
                    js.put("Province", location.getProvince());
                    js.put("city", location.getCity());
                    js.put("District", location.getDistrict());
                    js.put("Town", location.getTown());
                    js.put("Street", location.getStreet());
                    js.put("addr", location.getAddrStr());
                    js.put("latitude", location.getLatitude());
                    js.put("longtitude", location.getLongitude());
                    myWebView.loadUrl("javascript:setLocal(1," + jsString(js.toString()) + ")");
                } else {
                    myWebView.loadUrl("javascript:setLocal(2,'')");
                }
            } catch (Exception e) {
                myWebView.loadUrl("javascript:setLocal(2,'')");
            }
        }
    };
    /**
     * Non-null only while a location request is running; stopLocation sets it back to null.
     */
    LocationService locationService;


    @Subscriber(tag = "SUBSCRIBERCONFIG_LOCATION")
    public void getLocation(Object str) {
        // The permission check and client setup happen in startLocation.
        startLocation();
    }


    @Subscriber(tag = "SUBSCRIBERCONFIG_GET_VERSIONNAME")
    public void getVersionName(Object obj) {
        // The version name goes in single quotes; getVersion below passes the version code as a
        // bare number.
        myWebView.loadUrl("javascript:getVersionName('" + AppUtils.getVersion(this) + "')");
    }

    @Subscriber(tag = "SUBSCRIBERCONFIG_GET_VERSION")
    public void getVersion(Object obj) {
        myWebView.loadUrl("javascript:getVersion(" + AppUtils.getVersionCode(this) + ")");
    }

    @Subscriber(tag = "SUBSCRIBERCONFIG_START_GOODS_DETAIL")
    public void startGoodsDetail(String strId) {
        // The id is quoted through jsString before it is handed back to the page.
        myWebView.loadUrl("javascript:startGoodsDetail(" + jsString(strId) + ")");
    }

    @Subscriber(tag = "SUBSCRIBERCONFIG_FRESHEN_LIST")
    public void freshenList(Object str) {
        myWebView.loadUrl("javascript:freshenList()");
        ToastUtil.showShortToast(this, "属性");
    }

    @Subscriber(tag = "SUBSCRIBERCONFIG_GETNAVHIGHT")
    public void getNavHight(Object str) {
        // Always reports a status bar height of 0.
        myWebView.loadUrl("javascript:setStatusBarH(0)");
    }

    /**
     * Logs out locally by overwriting three stored keys with empty strings; nothing is sent back
     * to the page.
     */
    @Subscriber(tag = "SUBSCRIBERCONFIG_LOGIN_OUT")
    public void loginOut(int i) {
        SharedUtils.saveStringSharePerferences(this, "uClientId", "");
        SharedUtils.saveStringSharePerferences(this, "USER_NAME", "");
        SharedUtils.saveStringSharePerferences(this, "HEAD_IMAGE", "");
    }

    @Subscriber(tag = "SUBSCRIBERCONFIG_PHONE_UNIQUE")
    public void getPhoneUnique(Object str) {
        myWebView.loadUrl("javascript:getPhoneUnique('" + AppUtils.getUniquePsuedoID() + "')");
    }


    // 进入相册
    private void openPicture(int num) {
        // Opens the gallery for images only, up to num, with the camera allowed. Free-ratio
        // cropping is on through freeStyleCropEnabled and withAspectRatio(0, 0), so each result
        // has the cut path that loadImg uploads. The selection returns through onActivityResult
        // with CHOOSE_REQUEST.
        PictureSelector.create(this)
                .openGallery(PictureMimeType.ofImage())
                .loadImageEngine(GlideEngine.createGlideEngine())
                .theme(R.style.picture_default_style)
                .maxSelectNum(num)
                .hideBottomControls(true)
                .enableCrop(true)// 是否裁剪 true or false
                .freeStyleCropEnabled(true)
                .withAspectRatio(0, 0)//裁剪比例
                .showCropFrame(true)
                .showCropGrid(true)
                .scaleEnabled(true)
                .isDragFrame(true)
                .isCamera(true)
                .minimumCompressSize(100)
                .forResult(PictureConfig.CHOOSE_REQUEST);
    }

    /**
     * @param path 图片地址
     */
    private void loadImg(String path) {
        try {
            // Shows the loading view for each image; success or error dismisses it, and type 0
            // routes the reply to the upload branch.
            showLoading();
            okhttpUtils.uploadImage(path, 0);
        } catch (Exception e) {
        }
    }

    //获取安装包版本
    private void getAppVersion() {
        try {
            // Builds {"data":{"iType":2,"iPortType":1},"method":"GetAppVersion"} and posts it with
            // type 1, so the reply goes to the version branch of success.
            JSONObject data = new JSONObject();
            JSONObject json = new JSONObject();
            data.put("iType", 2);
            data.put("iPortType", 1);

            json.put("data", data);
            json.put("method", "GetAppVersion");
            okhttpUtils.postAsync(json.toString(), 1);
        } catch (Exception e) {
        }
    }

    @Override
    public void success(int type, String result) {
        try {
            // Dismissed first, so every reply clears the loading view before it is parsed.
            dismissLoading();
            JSONObject json = new JSONObject(result);
            switch (type) {
                case 0:
                    if (json.getString("state").equals("SUCCESS")) {
                        // Appends the returned path, so uploads returning "a.jpg" and then "b.jpg"
                        // leave strImg as "a.jpg,b.jpg".
                        strImg = StringUtils.isEmpty(strImg) ? json.getString("filePath") : strImg + "," + json.getString("filePath");
                        if (selectList != null && selectList.size() > 0) {
                            // Drops the image just uploaded; the check that follows then either
                            // uploads the next one or, once the queue is empty, hands everything
                            // to the page.
                            selectList.remove(0);
                        }

                        if (selectList != null && selectList.size() > 0) {
                            loadImg(selectList.get(0).getCutPath());
                        } else {
                            // Sends all paths together with the type saved from uploadImg.
                            myWebView.loadUrl("javascript:getImageURL(" + jsString(strImg) + "," + this.type + ")");
                        }
                    } else {
                        // A non-SUCCESS state ends the chain: the images left in selectList are
                        // not uploaded and the page gets no getImageURL call.
                        ToastUtils.s(this, "图片上传失败了");
                    }
                    break;
                case 1:
                    if (json.getBoolean("success")) {
                        int version = json.getJSONObject("data").getInt("Version");
                        boolean compel = json.getJSONObject("data").getBoolean("Compel");
                        String strUrl = json.getJSONObject("data").getString("Url");
                        // Prompts only when the server Version is higher than the installed code:
                        // installed 5 and server 6 shows a dialog, while 6 against 6 shows
                        // nothing.
                        if (AppUtils.getVersionCode(this) < version) {
                            if (compel) {
                                // A forced update cannot be dismissed; its one button opens strUrl
                                // through openLiuLanQi, then exits the app and finishes.
                                new AlertDialog(this).builder().setMsg("\n发现新版本，请立即更新！\n")
                                        .setCancelable(false)
                                        .setPositiveButton("立即更新", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                Utils.openLiuLanQi(HomeActy.this, strUrl);
                                                MyApplication.AppExit();
                                                finish();
                                            }
                                        })
                                        .show();
                            } else {
                                // An optional update is cancelable, and its "暂不更新" button only
                                // closes the dialog.
                                new AlertDialog(this).builder().setMsg("\n发现新版本，请立即更新！\n")
                                        .setCancelable(true)
                                        .setNegativeButton("暂不更新", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {

                                            }
                                        })
                                        .setPositiveButton("立即更新", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                Utils.openLiuLanQi(HomeActy.this, strUrl);
                                            }
                                        })
                                        .show();
                            }
                        }
                    }
                    break;
            }

        } catch (Exception e) {
            // Parse failures on an upload reply show the upload toast; failures on the version
            // check pass silently.
            if (type == 0) {
                ToastUtils.s(this, "图片上传失败了");
            }
        }

    }

    @Override
    public void error(int type, String result) {
        dismissLoading();
        // Upload errors show a fixed message, while other request types show the result text they
        // were given.
        if (type == 0) {
            ToastUtil.showShortToast(this, "图片上传失败");
        } else
            ToastUtil.showShortToast(this, result);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == REQUEST_SCAN) {
            String strcode = data.getStringExtra("barCode");
            myWebView.loadUrl("javascript:setQrCode(" + jsString(strcode) + ")");

        } else if (resultCode == RESULT_OK && requestCode == PictureConfig.CHOOSE_REQUEST) {
            // Replaces the queue with the new selection and starts with the first image's cut
            // path; success chains the rest.
            selectList = PictureSelector.obtainMultipleResult(data);
            if (selectList != null && selectList.size() > 0) {
                loadImg(selectList.get(0).getCutPath());
            }
        }
    }


    /**
     * JSONObject.quote gives a double-quoted, escaped string, so a"b becomes "a\"b". U+2028 and
     * U+2029 are allowed in JSON but end a line inside a string literal in older JavaScript, so
     * they are escaped as well.
     */
    private static String jsString(String value) {
        return JSONObject.quote(value)
                .replace(String.valueOf((char) 0x2028), "\\u2028")
                .replace(String.valueOf((char) 0x2029), "\\u2029");
    }

    private void stopLocation() {
        if (locationService != null) {
            // Clears the static option and detaches mListener before stopping, then nulls the
            // field so the next startLocation builds a new client.
            LocationService.setLocationOption(null);
            locationService.unregisterListener(mListener);
            locationService.stop();
            locationService = null;
        }
    }


    /***启动定位   创建定位SDK客户端*/
    private void startLocation() {

        // Asks only for location permissions. When all are granted, any earlier client is stopped,
        // then a new one is created, given the default option, attached to mListener and started.
        // A partial grant or a permanent denial sends setLocal(2,''); a denial that is not
        // permanent sends the page no reply.
        XXPermissions.with(this)

                .permission(Manifest.permission.ACCESS_COARSE_LOCATION)
                .permission(Manifest.permission.ACCESS_FINE_LOCATION)

                .request(new OnPermission() {
                    @Override
                    public void hasPermission(List<String> granted, boolean isAll) {
                        if (isAll) {
                            stopLocation();
                            locationService = new LocationService(getApplicationContext());
                            LocationService.setLocationOption(locationService.getDefaultLocationClientOption());
                            locationService.registerListener(mListener);
                            locationService.start();
                        } else {
                            myWebView.loadUrl("javascript:setLocal(2,'')");
                        }
                    }

                    @Override
                    public void noPermission(List<String> denied, boolean quick) {
                        if (quick) {
                            myWebView.loadUrl("javascript:setLocal(2,'')");
                            ToastUtil.showLongToast(MyApplication.applicationContext, "被永久拒绝授权，请手动授予权限");
                            //如果是被永久拒绝就跳转到应用权限系统设置页面
                            XXPermissions.startPermissionActivity(MyApplication.applicationContext);
                        }
                    }
                });

    }
}
