/*
 * Base screen whose whole content is one WebView with JavaScript and DOM storage turned on, plus
 * helpers for toasts and a reusable loading dialog. Subclasses see myWebView and okhttpUtils as
 * protected fields; okhttpUtils is not assigned here.
 */
package com.ixsario.khbu.ui;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.ixsario.khbu.http.OkhttpUtils;
import com.ixsario.khbu.js.JavaScriptClass;
import com.ixsario.khbu.utils.ToastUtil;
import com.ixsario.khbu.weight.LoadingDialog;

/**
 * 承载商城网页的基类：页面通过名为 "android" 的接口调用 JavaScriptClass
 */
public class BaseActivity extends AppCompatActivity {

    protected WebView myWebView;
    protected OkhttpUtils okhttpUtils;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myWebView = new WebView(this);
        setContentView(myWebView);
        WebSettings settings = myWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        myWebView.setWebViewClient(new WebViewClient());
        myWebView.addJavascriptInterface(new JavaScriptClass(this), "android");
    }

    protected void showToast(String msg) {
        ToastUtil.showShortToast(this, msg);
    }

    protected void showLoading() {
        // Created once and reused, so repeated calls show the same dialog.
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog.createDialog(this);
        }
        loadingDialog.show();
    }

    protected void dismissLoading() {
        // Does nothing if showLoading never ran.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }
}
