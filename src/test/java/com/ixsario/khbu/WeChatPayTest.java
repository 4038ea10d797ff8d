package com.ixsario.khbu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsario.khbu.command.MyApplication;
import com.ixsario.khbu.js.JavaScriptClass;
import com.ixsario.khbu.wxapi.WXEntryActivity;
import com.ixsario.khbu.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class WeChatPayTest extends AppTestBase {
    private final List<BaseReq> sent = new CopyOnWriteArrayList<>();

    /** Plays the WeChat host: records what the app sends through MyApplication.api. */
    private void weChat() {
        MyApplication.api = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[] {IWXAPI.class}, (p, m, a) -> {
            if (m.getName().equals("sendReq")) {
                sent.add((BaseReq) a[0]);
            }
            return m.getReturnType() == boolean.class ? Boolean.TRUE : m.getReturnType() == int.class ? (Object) 0 : null;
        });
    }

    private static String servedPng() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", png);
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", "t.png", RequestBody.create(MediaType.parse("image/png"), png.toByteArray())).build();
        Request upload = new Request.Builder().url(backend.baseUrl() + "upload").post(body).build();
        return new JSONObject(new OkHttpClient().newCall(upload).execute().body().string()).getString("filePath");
    }

    @Test
    public void weChatLoginAnswerGoesThroughTokenAndUserInfoToPage() throws Exception {
        startHome();
        weChat();
        bridge().loginAPP(0);
        assertEquals("snsapi_userinfo", ((SendAuth.Req) sent.get(0)).scope);
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "abc";
        WXEntryActivity wx = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        wx.onResp(resp);
        String head = "javascript:loginCallback(0,";
        waitFor(() -> lastJs().startsWith(head));
        String js = lastJs();
        JSONObject user = new JSONObject((String) new JSONTokener(js.substring(head.length(), js.length() - 1)).nextValue());
        assertEquals("小林", user.getString("nickname"));
        assertTrue(wx.isFinishing());
    }

    @Test
    public void shareSendsWebPageToFriendsAndMomentsAndMiniProgram() throws Exception {
        startHome();
        weChat();
        JavaScriptClass page = bridge();
        String link = "http://client.shop.example/#/goods/1";
        JSONObject share = new JSONObject().put("imageurl", servedPng()).put("linkurl", link)
                .put("title", "红茶").put("content", "好茶").put("sOriginalId", "gh_shop");
        for (int type : new int[] {0, 1}) {
            String json = share.put("type", type).toString();
            onBridge(() -> page.shareAction(json));
            SendMessageToWX.Req req = (SendMessageToWX.Req) sent.get(type);
            assertEquals(type == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline, req.scene);
            assertEquals(link, ((WXWebpageObject) req.message.mediaObject).webpageUrl);
            assertEquals("红茶|好茶", req.message.title + "|" + req.message.description);
            assertTrue(req.message.thumbData.length > 0);
        }
        String mini = share.put("type", 5).toString();
        onBridge(() -> page.shareAction(mini));
        waitFor(() -> sent.size() == 3);
        SendMessageToWX.Req req = (SendMessageToWX.Req) sent.get(2);
        WXMiniProgramObject program = (WXMiniProgramObject) req.message.mediaObject;
        assertEquals("gh_shop|" + link + "|红茶", program.userName + "|" + program.path + "|" + req.message.title);
    }

    @Test
    public void shareAnswerShowsItsToast() {
        int[] codes = {0, -2, -4};
        String[] toasts = {"分享成功！", "取消分享！", "分享失败！"};
        for (int i = 0; i < codes.length; i++) {
            SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
            resp.errCode = codes[i];
            WXEntryActivity wx = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
            wx.onResp(resp);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertTrue(wx.isFinishing());
        }
    }

    private static void payAnswer(int errCode) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        Robolectric.buildActivity(WXPayEntryActivity.class).setup().get().onResp(resp);
    }

    @Test
    public void weChatPaySendsPayReqAndItsResultReachesPage() throws Exception {
        startHome();
        weChat();
        JSONObject order = new JSONObject().put("appid", "wxapp").put("noncestr", "n1").put("partnerid", "p1")
                .put("prepayid", "wx201").put("timestamp", "1700000000").put("sign", "s1");
        bridge().payAction(new JSONObject().put("type", 0).put("content", order.toString()).toString());
        waitFor(() -> !sent.isEmpty());
        PayReq req = (PayReq) sent.get(0);
        assertEquals("wxapp|p1|wx201|n1|1700000000|Sign=WXPay|s1", String.join("|",
                req.appId, req.partnerId, req.prepayId, req.nonceStr, req.timeStamp, req.packageValue, req.sign));
        payAnswer(0);
        waitJs("javascript:paySuccess()");
        payAnswer(-2);
        waitJs("javascript:payFail()");
    }

    /** Without the Alipay app the real SDK answers a failure here (resultStatus 5000/4000, never 9000). */
    @Test
    public void alipayAnswersFailAndBadPayJsonToasts() {
        startHome();
        bridge().payAction("not json");
        waitToast("支付失败");
        bridge().payAction("{\"type\":1,\"content\":\"app_id=2021&method=alipay.trade.app.pay&sign=x\"}");
        waitJs("javascript:payFail()");
    }
}
