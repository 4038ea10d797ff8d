/*
 * Drives the live-streaming screen end to end. Each test opens LiveActy through the bridge's
 * playLive, with JSON naming a chat room new to that test. It then acts on the ChatFragment
 * overlay above the video and checks the IM room, toasts, the video view, started services and
 * page calls. A second RongIMClient, connected as viewer before each test, shares the room, so
 * messages and member counts can be checked from outside the app. Dialog lists open through
 * repeated taps until the backend's data arrives. Keyboard changes are simulated by laying out the
 * root view again.
 */
package com.ixsario.khbu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;
import androidx.recyclerview.widget.RecyclerView;
import com.ixsario.khbu.command.MyApplication;
import com.ixsario.khbu.service.FloatingVideoService;
import com.ixsario.khbu.ui.LiveActy;
import com.ixsario.khbu.ui.fragment.ChatFragment;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.ChatRoomInfo;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The live room, from the page's playLive through LiveActy and its chat overlay. */
public class LiveTest extends AppTestBase {
    /**
     * Static, so the count survives the new instance JUnit makes for each test and rooms never
     * repeat between tests.
     */
    private static int rooms;
    private final RongIMClient viewer = new RongIMClient();
    private String room;
    private LiveActy live;
    private ChatFragment chat;

    /** Another viewer waits in a room new to each test; the app's IM client is connected, as after any live. */
    @Before
    public void viewerInRoom() {
        // Pre-increment: the first room is room-1.
        room = "room-" + ++rooms;
        viewer.connectClient("viewer", null);
        viewer.joinChatRoom(room, -1, null);
        // The app's own client connects with the token me, the same token openLive puts in ryUser.
        RongIMClient.connect("me", null);
        startHome();
    }

    private void openLive(String liveId) {
        // The room name is both the stream id and the end of the RTMP URL, so tests can check what
        // the video plays. ID is the live the backend looks up for goods, coupons and sharing.
        bridge().playLive("{\"ID\":\"" + liveId + "\",\"sLiveUrl\":\"rtmp://live.example/" + room + "\",\"sStreamId\":\""
                + room + "\",\"ryUser\":{\"Token\":\"me\"},\"staff\":{\"sName\":\"主播小美\",\"sHeadImage\":\"\"},"
                + "\"user\":{\"sName\":\"小林\",\"sHeadImgage\":\"\"}}");
        live = next(home, LiveActy.class);
        idle();
        // The chat overlay is a child fragment tagged chat inside the fragment4 fragment.
        chat = (ChatFragment) live.getSupportFragmentManager().findFragmentById(R.id.fragment4)
                .getChildFragmentManager().findFragmentByTag("chat");
    }

    private View view(int id) {
        return chat.getView().findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private String liveText(int id) {
        return text(live.getWindow().getDecorView(), id);
    }

    /** Sends one message for each type before the main thread runs. */
    private void say(RongIMClient from, String content, int... types) {
        // All are sent before idle, so the app handles them in one pass. This lets a test check a
        // message that arrives right behind the end notice.
        for (int type : types) {
            // The body is JSON inside a TextMessage. In these tests iType 0 shows as a chat line,
            // 1 as a join notice, and 2 ends the live.
            from.sendMessage(Message.obtain(room, Conversation.ConversationType.CHATROOM, TextMessage.obtain(
                    "{\"name\":\"阿强\",\"headimg\":\"\",\"content\":\"" + content + "\",\"iType\":" + type + "}")), null, null, null);
        }
        idle();
    }

    private int members() {
        // Stays -1 if the callback does not run during idle, which fails any count assertion.
        int[] count = {-1};
        viewer.getChatRoomInfo(room, 0, null, new RongIMClient.ResultCallback<ChatRoomInfo>() {
            @Override
            public void onSuccess(ChatRoomInfo info) {
                count[0] = info.getTotalMemberCount();
            }

            @Override
            public void onError(RongIMClient.ErrorCode code) {
            }
        });
        idle();
        return count[0];
    }

    /** Taps the button until its dialog lists what the backend sent (the overlay's first requests may be on the way). */
    private ListView openList(int button, String header) {
        Dialog[] dialog = new Dialog[1];
        // The dialog may open before its data arrives. Only a header with the expected text counts
        // as loaded, and other dialogs are dismissed so they do not pile up.
        waitFor(() -> {
            view(button).performClick();
            dialog[0] = ShadowDialog.getLatestDialog();
            boolean loaded = header.equals(text(dialog[0].getWindow().getDecorView(), R.id.tvGoodsNum));
            if (!loaded) {
                dialog[0].dismiss();
            }
            return loaded;
        });
        idle();
        return dialog[0].findViewById(R.id.lvGoods);
    }

    /** An open keyboard covers the bottom of the window: the visible frame gets shorter than the root view. */
    private void keyboard(boolean open) {
        View root = live.findViewById(R.id.rlTtest).getRootView();
        Rect visible = new Rect();
        root.getWindowVisibleDisplayFrame(visible);
        // The difference is 400 pixels when open and 0 when closed. Dispatching a global layout
        // makes listeners see the change at once.
        root.layout(0, 0, visible.width(), visible.height() + (open ? 400 : 0));
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        idle();
    }

    private void back() {
        // A full down and up pair, since back handling may act on either event.
        chat.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        chat.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private String startedService() {
        Intent started = shadowOf(live).getNextStartedService();
        // Returns the class name of the started service, so callers compare it with a class name.
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void playLiveOpensRoomWithAnchorStreamAndChatOverlay() {
        openLive("live-1");
        assertEquals("主播小美", liveText(R.id.tvUserName));
        VideoView video = (VideoView) live.getSupportFragmentManager().findFragmentById(R.id.fragment4).getView();
        assertEquals("rtmp://live.example/" + room, shadowOf(video).getVideoPath());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        // Two members: the viewer and the app's own client.
        assertEquals(2, members());
        assertTrue(chat.getDialog().isShowing());
    }

    @Test
    public void chatListsMessagesJoinsRefreshPopularityAndEndOfLiveCloses() {
        openLive("live-1");
        RecyclerView list = (RecyclerView) view(R.id.rec_view);
        // The first row is the join notice built from user.sName in playLive.
        assertEquals("系统消息：小林进入直播间", text(list.getChildAt(0), R.id.tvMsgContent));
        click(R.id.tvSendAction);
        // Empty input is refused with a toast.
        assertEquals("不能发送空消息", ShadowToast.getTextOfLatestToast());
        ((EditText) view(R.id.etSendMsg)).setText(" 你好 ");
        view(R.id.tvSendAction).performClick();
        assertEquals(1, list.getAdapter().getItemCount()); // joined twice (activity, overlay): one notice; 你好 unconfirmed
        idle();
        // The surrounding spaces are trimmed from the shown line.
        assertEquals("小林：你好", text(list.getChildAt(1), R.id.tvMsgContent));
        say(viewer, "大家好", 0);
        assertEquals("阿强：大家好", text(list.getChildAt(2), R.id.tvMsgContent));
        // Popularity goes from 2 to 3 once a third client joins and announces itself.
        assertEquals("人气值2", liveText(R.id.tvPopularity));
        RongIMClient third = new RongIMClient();
        third.connectClient("third", null);
        third.joinChatRoom(room, -1, null);
        say(third, "阿强进入直播间", 1);
        assertEquals("系统消息：阿强进入直播间", text(list.getChildAt(3), R.id.tvMsgContent));
        assertEquals("人气值3", liveText(R.id.tvPopularity));
        say(viewer, "直播结束", 2, 0); // the end, and a message right behind it
        assertEquals("直播已结束", ShadowToast.getTextOfLatestToast());
        assertTrue(live.isFinishing());
        // After the app leaves, two members remain: viewer and third.
        assertEquals(2, members());
    }

    @Test
    public void goodsDialogListsGoodsAndRowTapOpensDetailOnThePage() {
        // With overlay permission already granted, leaving for the page floats the video without
        // asking.
        ShadowSettings.setCanDrawOverlays(true);
        openLive("live-1");
        ListView rows = openList(R.id.ivGoodsAction, "共2件商品服务");
        assertEquals("山野红茶礼盒", text(rows.getChildAt(0), R.id.tvGoodsName));
        rows.getChildAt(1).findViewById(R.id.rlAction).performClick();
        // The second row's id, goods-2, goes to the page. The live finishes with the floating
        // video service started.
        waitJs("javascript:startGoodsDetail(\"goods-2\")");
        assertEquals(FloatingVideoService.class.getName(), startedService());
        assertTrue(live.isFinishing());
    }

    @Test
    public void couponClaimedOnceAndRepeatedClaimRefused() {
        // A client id unique to this test's room, so no coupon is already claimed under it.
        bridge().getClientId("live-test-" + room);
        openLive("live-1");
        ListView rows = openList(R.id.ivCouponAction, "共2种优惠券");
        View get = rows.getChildAt(0).findViewById(R.id.btnLeft);
        assertEquals("立即获取", text(rows.getChildAt(0), R.id.btnLeft));
        get.performClick();
        get.performClick(); // tapped again before the first answer
        // The second tap is refused with the already-claimed toast, while the first answer changes
        // the button's text.
        waitToast("您已领取过该优惠券");
        waitFor(() -> "已获取".equals(text(rows.getChildAt(0), R.id.btnLeft)));
        // Only the tapped coupon changes; the second row still offers the claim.
        assertEquals("立即获取", text(rows.getChildAt(1), R.id.btnLeft));
    }

    @Test
    public void shareSendsMiniProgramOnlyWithTheLivesShareData() {
        List<Object> sent = new CopyOnWriteArrayList<>();
        // A dynamic proxy for the WeChat API that records each sendReq argument and answers true
        // for boolean methods.
        MyApplication.api = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[] {IWXAPI.class},
                (p, m, a) -> {
                    if (m.getName().equals("sendReq")) {
                        sent.add(a[0]);
                    }
                    return m.getReturnType() == boolean.class ? Boolean.TRUE : null;
                });
        openLive("live-unknown");
        // An unknown live gives no share data, so a tap on share shows a toast instead.
        waitToast("直播不存在");
        click(R.id.ivClossAction);
        assertEquals("未获取到分享信息", ShadowToast.getTextOfLatestToast());
        openLive("live-1");
        // Taps until no toast appears, meaning live-1's share data has arrived and a request went
        // out.
        waitFor(() -> {
            ShadowToast.reset();
            click(R.id.ivClossAction);
            return ShadowToast.shownToastCount() == 0;
        });
        waitFor(() -> !sent.isEmpty());
        SendMessageToWX.Req req = (SendMessageToWX.Req) sent.get(0);
        WXMiniProgramObject program = (WXMiniProgramObject) req.message.mediaObject;
        // userName, a path carrying the live id, and the title are joined to check all three at
        // once.
        assertEquals("gh_0a1b2c3d4e5f|pages/live/live?id=live-1|好物直播间，限时优惠进行中",
                program.userName + "|" + program.path + "|" + req.message.title);
    }

    @Test
    public void exitQuitsRoomAndBackClosesKeyboardBeforeTheLive() {
        openLive("live-1");
        click(R.id.ivExitLive);
        assertTrue(live.isFinishing());
        // Exiting leaves the room, so only the viewer is left.
        assertEquals(1, members());
        openLive("live-1");
        keyboard(true);
        // With the keyboard open, the first back only hides the input row; the second finishes the
        // live.
        back();
        assertTrue("overlay kept", chat.getDialog() != null && chat.getDialog().isShowing());
        assertEquals(View.GONE, view(R.id.llEtMsg).getVisibility());
        assertFalse(live.isFinishing());
        back();
        assertTrue(live.isFinishing());
    }

    @Test
    public void smallScreenWithOverlayPermissionFloatsVideoUntilNextLive() {
        ShadowSettings.setCanDrawOverlays(true);
        openLive("live-1");
        click(R.id.ivSmallScreen);
        assertEquals(FloatingVideoService.class.getName(), startedService());
        assertTrue(live.isFinishing());
        assertEquals(1, members());
        // Started by hand, because startedService only reads the queued Intent and runs nothing.
        var floating = Robolectric.buildService(FloatingVideoService.class,
                new Intent(live, FloatingVideoService.class)).create().startCommand(0, 1);
        ShadowWindowManagerImpl windows =
                (ShadowWindowManagerImpl) shadowOf(floating.get().getSystemService(WindowManager.class));
        VideoView window = (VideoView) windows.getViews().stream().filter(v -> v instanceof VideoView).findFirst().get();
        assertEquals("rtmp://live.example/" + room, shadowOf(window).getVideoPath());
        assertEquals(ShadowVideoView.START, shadowOf(window).getCurrentVideoState());
        openLive("live-1");
        // Opening a live again makes the floating service stop itself.
        assertTrue(shadowOf(floating.get()).isStoppedBySelf());
        floating.destroy();
        // Destroying it removes its video window and clears isStarted.
        assertFalse(windows.getViews().contains(window));
        assertFalse(FloatingVideoService.isStarted);
    }

    private Intent askOverlayPermission() {
        click(R.id.ivSmallScreen);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("当前无权限，请授权!", text(ask.getWindow().getDecorView(), R.id.tvMsg));
        ask.findViewById(R.id.tvSubmit).performClick();
        var asked = shadowOf(live).getNextStartedActivityForResult();
        // Request code 111 is the code the result below is delivered with.
        assertEquals(111, asked.requestCode);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.getAction());
        return asked.intent;
    }

    @Test
    public void smallScreenWithoutPermissionAsksAndFloatsOnlyWhenGranted() {
        openLive("live-1");
        // Cancelled: a failure toast, no service, and the live still finishes.
        shadowOf(live).receiveResult(askOverlayPermission(), Activity.RESULT_CANCELED, null);
        assertEquals("授权失败", ShadowToast.getTextOfLatestToast());
        assertNull(startedService());
        assertTrue(live.isFinishing());
        openLive("live-1");
        Intent asked = askOverlayPermission();
        // The grant is set before the result arrives, so whatever the app checks on return sees
        // it.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(live).receiveResult(asked, Activity.RESULT_OK, null);
        assertEquals(FloatingVideoService.class.getName(), startedService());
        assertTrue(live.isFinishing());
    }

    @Test
    public void keyboardShowsAndHidesTheInputRow() {
        openLive("live-1");
        keyboard(true);
        assertEquals(View.VISIBLE, view(R.id.llEtMsg).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.tvSendMsgAction).getVisibility());
        keyboard(false);
        assertEquals(View.GONE, view(R.id.llEtMsg).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.tvSendMsgAction).getVisibility());
    }
}
