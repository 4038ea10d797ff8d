/*
 * Builds WeChat share requests and sends them through the shared MyApplication.api. Web-page
 * shares are built and sent at once by wechatShare on the calling thread. Mini-program shares take
 * two steps: shareToMiniWX parks the model in a static field, then getThumbData snapshots it and
 * fetches the cover image on a background thread. That thread posts the model and the PNG bytes to
 * the static handler, which builds and sends the request on the handler's thread. A failed image
 * load falls back to the launcher icon.
 */
package com.ixsario.khbu.wxapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.bumptech.glide.Glide;
import com.ixsario.khbu.R;
import com.ixsario.khbu.command.MyApplication;
import com.ixsario.khbu.utils.StringUtils;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.io.ByteArrayOutputStream;

public class ShareUtils {

    /**
     * Fallback description used by wechatShare when StringUtils.isEmpty reports the given content
     * as empty.
     */
    private static String strContent="老板很懒，没有提供分享的内容！";   // 描述

    /**
     * flag selects the target: 0 sends to a chat, and any other value sends to the timeline, e.g.
     * flag 1 goes to the timeline. An empty title or content and a null bitmap are replaced by
     * fixed defaults, so only context and shareUrl really need values.
     */
    public static void wechatShare(int flag, Context context, String shareUrl, String title, String content, Bitmap bitmap) {

        // 初始化一个WXWebpageObject，填写url
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = shareUrl;
        // 用 WXWebpageObject 对象初始化一个 WXMediaMessage 对象
        WXMediaMessage msg = new WXMediaMessage(webpage);
        if (StringUtils.isEmpty(title)) {
            msg.title = "康互宝";// 标题
        } else {
            msg.title = title;
        }
        if (StringUtils.isEmpty(content)) {
            msg.description = strContent;// 描述
        } else {
            msg.description = content;
        }
        if (bitmap == null) {
            msg.setThumbImage(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
        } else {
            // A supplied bitmap is always scaled to 200x200, ignoring its aspect ratio, to keep
            // the thumbnail small; the launcher icon is used as decoded.
            msg.setThumbImage(Bitmap.createScaledBitmap(bitmap, 200, 200, true));
        }
        // 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds tags the request, so two requests made in the same
        // millisecond carry the same tag.
        req.transaction = String.valueOf(System.currentTimeMillis());

        req.message = msg;
        req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        // 调用api接口发送数据
        MyApplication.api.sendReq(req);
    }

    /**
     * Hand-off slot between shareToMiniWX and getThumbData; it holds only the latest model, so
     * getThumbData copies it before starting its thread.
     */
    private static ShareModel shareModel;
    /**
     * Created without a Looper, so handleMessage runs on the thread that first loads ShareUtils;
     * msg.obj must be an Object[] of {ShareModel, byte[] thumbnail} in that order, as getThumbData
     * builds it, or the casts fail.
     */
    public static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // 每次分享带着自己的 ShareModel 和封面图
            Object[] share = (Object[]) msg.obj;
            ShareModel shareModel = (ShareModel) share[0];
            byte[] thumbData = (byte[]) share[1];
            //小程序消息
            WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
            miniProgramObj.webpageUrl = shareModel.jumpurl; // 兼容低版本的网页链接
            miniProgramObj.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;// 正式版:0，测试版:1，体验版:2
            miniProgramObj.userName = shareModel.userName;     // 小程序原始id
            miniProgramObj.path = shareModel.path;            //小程序页面路径；路径，有参数路径->eg：/path?id=xxxx
            WXMediaMessage mediaMessage = new WXMediaMessage(miniProgramObj);
            mediaMessage.title = shareModel.title;                    // 小程序消息title
            mediaMessage.description = shareModel.content;             // 小程序消息desc
            mediaMessage.thumbData = thumbData;                      // 小程序消息封面图片，小于128k
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = "" + System.currentTimeMillis();
            req.message = mediaMessage;
            req.scene = SendMessageToWX.Req.WXSceneSession; //目前只支持会话;
            // 发送小程序消息
            MyApplication.api.sendReq(req);
        }
    };

    /**
     * Returns at once, and the request is sent later by the handler. A null model throws on
     * model.imgurl; the exception is only printed, so nothing is sent.
     */
    public static void shareToMiniWX(Context context,ShareModel model) {
        try {
            shareModel=model;
            getThumbData(context, model.imgurl);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 生成对应的byte[]
    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect; the byte size follows the image
        // size, which is why callers scale to 200x200 first.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static void getThumbData(Context context, final String imageUrl) {
        // Read before the thread starts, so a later shareToMiniWX call that replaces shareModel
        // cannot change this share.
        final ShareModel model = shareModel;
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    // submit().get() blocks until Glide finishes loading, which is why this runs
                    // on its own thread rather than the caller's.
                    Bitmap bitmap = Glide.with(context).asBitmap().load(imageUrl).submit().get();
                    Bitmap thumb = Bitmap.createScaledBitmap(bitmap, 200, 200, true);
                    Message msg = new Message();
                    msg.obj = new Object[]{model, bmpToByteArray(thumb, true)};
                    handler.sendMessage(msg);

                } catch (Exception e) {
                    e.printStackTrace();
                    // 封面图取不到时用应用图标，和网页分享一样
                    Message msg = new Message();
                    // Unlike the loaded image, the fallback icon bytes are sent unscaled.
                    msg.obj = new Object[]{model, bmpToByteArray(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher), true)};
                    handler.sendMessage(msg);
                }
            }
        }.start();
    }
}
