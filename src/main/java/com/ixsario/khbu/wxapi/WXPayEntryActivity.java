/*
 * Receives WeChat payment results and reports them as a boolean on the EventBus tag
 * SUBSCRIBERCONFIG_PAY_SUCCESSS, then closes. Success posts true, while a cancel or any other
 * error code posts false. Responses of other types are ignored.
 */
package com.ixsario.khbu.wxapi;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.ixsario.khbu.command.MyApplication;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.simple.eventbus.EventBus;

public class WXPayEntryActivity extends AppCompatActivity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    private void initView() {
        // Replaces the shared MyApplication.api with a new instance, which later sendReq calls
        // elsewhere then use.
        MyApplication.api = WXAPIFactory.createWXAPI(getApplicationContext(), "YOUR_WECHAT_APP_ID");
        MyApplication.api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        MyApplication.api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {}

    @Override
    public void onResp(BaseResp baseResp) {
        try {
            // Non-payment responses skip the switch, post nothing and leave the activity open.
            if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) { //微信支付返回
                switch (baseResp.errCode) {
                    case BaseResp.ErrCode.ERR_USER_CANCEL:  //用户取消
                        EventBus.getDefault().post(false, "SUBSCRIBERCONFIG_PAY_SUCCESSS");
                        this.finish();
                        break;
                    case BaseResp.ErrCode.ERR_OK: //支付成功
                        EventBus.getDefault().post(true, "SUBSCRIBERCONFIG_PAY_SUCCESSS");
                        this.finish();
                        break;
                    default:
                        EventBus.getDefault().post(false, "SUBSCRIBERCONFIG_PAY_SUCCESSS");
                        this.finish();
                        break;
                }
            }
        } catch (Exception e) {
            // Any exception while posting just closes the activity without reporting a result.
            this.finish();
        }

    }
}
