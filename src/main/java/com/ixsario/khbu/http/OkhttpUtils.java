/*
 * Sends JSON posts, plain GETs and image uploads through one shared OkHttpClient, and hands each
 * outcome back to an OkHttpListener on the main thread together with the caller's request code.
 * Every public method builds a Request and passes it to enqueue. There, OkHttp's background
 * callback reads the body and posts success or error through the main-looper Handler. The code
 * lets one listener tell several in-flight requests apart.
 */
package com.ixsario.khbu.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 网络请求：结果带着请求码回到主线程的 OkHttpListener
 */
public class OkhttpUtils {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Static, so every instance shares one connection pool and dispatcher.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final OkHttpListener listener;

    public OkhttpUtils(Context context, OkHttpListener listener) {
        this.listener = listener;
    }

    /**
     * 接口地址，可用系统属性 khbu.api 指向别的服务器
     */
    public static String baseUrl() {
        // Read on every call, so changing the property affects the next request; the value must
        // end with a slash because paths such as api are appended directly.
        return System.getProperty("khbu.api", "http://client.shop.example/");
    }

    public void postAsync(String json, int code) {
        enqueue(new Request.Builder().url(baseUrl() + "api").post(RequestBody.create(JSON, json)).build(), code);
    }

    public void getAsync(String url, int code) {
        enqueue(new Request.Builder().url(url).build(), code);
    }

    public void uploadImage(String path, int code) {
        File file = new File(path);
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("image/*"), file))
                .build();
        enqueue(new Request.Builder().url(baseUrl() + "upload").post(body).build(), code);
    }

    private void enqueue(Request request, final int code) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.post(() -> listener.error(code, "网络连接失败"));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Read here on OkHttp's thread because a body can be consumed only once and
                // network reads are not allowed on the main thread; non-2xx bodies are read and
                // then discarded.
                final String body = response.body().string();
                if (response.isSuccessful()) {
                    handler.post(() -> listener.success(code, body));
                } else {
                    // For example, a 404 reaches error as the server-error text followed by 404.
                    handler.post(() -> listener.error(code, "服务器错误" + response.code()));
                }
            }
        });
    }

    public interface OkHttpListener {
        void success(int type, String result);

        void error(int type, String result);
    }
}
