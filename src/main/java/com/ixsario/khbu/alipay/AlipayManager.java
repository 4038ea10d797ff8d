/*
 * Starts the Alipay checkout for a signed order string and reports the outcome as a Boolean
 * EventBus event tagged SUBSCRIBERCONFIG_PAY_SUCCESSS, so subscribers must use that exact tag
 * spelling.
 */
package com.ixsario.khbu.alipay;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

import org.simple.eventbus.EventBus;

/**
 * 支付宝支付：PayTask 在子线程执行，resultStatus 为 9000 即支付成功
 */
public class AlipayManager {

    private Activity activity;

    public AlipayManager(Activity activity) {
        this.activity = activity;
    }

    public void payAction(final String orderInfo) {
        new Thread(() -> {
            // Passing true lets the SDK show its own loading UI; the call returns only when the
            // user has finished.
            Map<String, String> result = new PayTask(activity).payV2(orderInfo, true);
            EventBus.getDefault().post("9000".equals(result.get("resultStatus")), "SUBSCRIBERCONFIG_PAY_SUCCESSS");
        }).start();
    }
}
