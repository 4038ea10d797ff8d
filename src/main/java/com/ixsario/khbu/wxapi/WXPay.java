/*
 * Copies the server's payment fields into a WeChat PayReq and sends it through MyApplication.api,
 * which MyApplication.onCreate must already have created and registered.
 */
package com.ixsario.khbu.wxapi;

import android.app.Activity;

import com.ixsario.khbu.command.MyApplication;
import com.ixsario.khbu.model.WxPayModel;
import com.tencent.mm.opensdk.modelpay.PayReq;

/**
 * 微信支付：结果由微信交给 WXPayEntryActivity
 */
public class WXPay {

    public void myWxPay(Activity activity, WxPayModel model) {
        PayReq req = new PayReq();
        req.appId = model.appid;
        req.partnerId = model.partnerid;
        req.prepayId = model.prepayid;
        req.nonceStr = model.noncestr;
        req.timeStamp = model.timestamp;
        // The fixed package value that WeChat expects for app payments.
        req.packageValue = "Sign=WXPay";
        req.sign = model.sign;
        MyApplication.api.sendReq(req);
    }
}
