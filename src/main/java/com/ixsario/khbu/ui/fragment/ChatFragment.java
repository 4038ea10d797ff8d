/*
 * Shows a full-screen, non-cancellable chat overlay for a live room: it lists chatroom text
 * messages in a RecyclerView, sends typed messages through RongIMClient, and offers goods, coupon,
 * share, small-screen and exit actions. The chatroom id comes from the arguments; when they are
 * present, onViewCreated posts three requests through okhttpUtils, and their replies come back to
 * success keyed by type 0 (goods), 1 (coupons) or 2 (share info). Received messages arrive on the
 * receive listener and pass through handler, which appends them to msgModels, while this client's
 * sent messages are appended in the send callback. Every message body is a JSON string from getMsg
 * with name, headimg, content and iType, where iType 1 marks the room-entry notice and 2 ends the
 * live session. EventBus events switch the keyboard layout and trigger the one-time entry notice.
 */
package com.ixsario.khbu.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixsario.khbu.R;
import com.ixsario.khbu.adapter.MsgAdapter;
import com.ixsario.khbu.http.OkhttpUtils;
import com.ixsario.khbu.model.CouponModel;
import com.ixsario.khbu.model.GoodModel;
import com.ixsario.khbu.model.MsgModel;
import com.ixsario.khbu.rong.RongUtils;
import com.ixsario.khbu.utils.AppUtils;
import com.ixsario.khbu.utils.InputUtils;
import com.ixsario.khbu.utils.SharedUtils;
import com.ixsario.khbu.utils.StringUtils;
import com.ixsario.khbu.utils.ToastUtil;
import com.ixsario.khbu.weight.SpaceItemDecoration;
import com.ixsario.khbu.weight.dialog.CouponDialog;
import com.ixsario.khbu.weight.dialog.GoodsDialog;
import com.ixsario.khbu.wxapi.ShareModel;
import com.ixsario.khbu.wxapi.ShareUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hjq.toast.ToastUtils;

import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.message.TextMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

/**
 * Serves as the click listener for every action view and as the OkHttpListener given to
 * okhttpUtils.
 */
public class ChatFragment
        extends DialogFragment
        implements View.OnClickListener, OkhttpUtils.OkHttpListener {

    /**
     * Created in initChatList over msgModels, and notifyItem calls it, so it must exist before any
     * message is appended.
     */
    private MsgAdapter adapter;
    /**
     * Host captured in onAttach; the back-key handler casts it to Activity to finish it.
     */
    private Context context;
    EditText etSendMsg;
    LinearLayout llEtMsg;
    ImageView ivClossAction, ivCouponAction, ivExitLive, ivGoodsAction, ivSmallScreen;
    RecyclerView recView;
    RelativeLayout rlChat;
    TextView tvSendAction, tvSendMsgAction;
    /**
     * Read from the arguments set by newInstance and stays null without them; it is the target of
     * sendMessage and of quitChatRoom on exit.
     */
    private String chatroomId;
    private Gson gson;
    private OkhttpUtils okhttpUtils;
    /**
     * Filled only by a successful type-2 reply in success; until then the share button just shows
     * a toast.
     */
    private ShareModel model;
    private ShareUtils shareUtils;
    /**
     * Last JSON payload built for sending, shared by the send button and joinChatRoom.
     */
    private String strMsg;
    //聊天内容
    private List<MsgModel> msgModels = new ArrayList<>();
    //商品列表
    private List<GoodModel> goods = new ArrayList<>();
    //优惠券
    private List<CouponModel> couponModels = new ArrayList<>();
    //是否有软件盘显示
    private boolean isKeyboardOpen = false;
    /**
     * Cleared on first use so joinChatRoom sends the entry notice at most once per fragment
     * instance.
     */
    private boolean isSendMsg = true;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shareUtils = new ShareUtils();
    }

    /**
     * Registers with EventBus here and unregisters in onDestroy; the no-title feature has to be
     * requested before the layout is placed in the dialog window.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        Window window = getDialog().getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }
        return inflater.inflate(R.layout.fragment_chat, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created before the argument check below, because the three startup requests post through
        // it.
        okhttpUtils = new OkhttpUtils(getActivity(), this);
        rlChat = (RelativeLayout) view.findViewById(R.id.rlChat);
        recView = (RecyclerView) view.findViewById(R.id.rec_view);
        etSendMsg = (EditText) view.findViewById(R.id.etSendMsg);
        tvSendAction = (TextView) view.findViewById(R.id.tvSendAction);
        tvSendMsgAction = (TextView) view.findViewById(R.id.tvSendMsgAction);
        llEtMsg = (LinearLayout) view.findViewById(R.id.llEtMsg);
        ivGoodsAction = (ImageView) view.findViewById(R.id.ivGoodsAction);
        ivCouponAction = (ImageView) view.findViewById(R.id.ivCouponAction);
        ivClossAction = (ImageView) view.findViewById(R.id.ivClossAction);
        ivExitLive = (ImageView) view.findViewById(R.id.ivExitLive);
        ivSmallScreen = (ImageView) view.findViewById(R.id.ivSmallScreen);

        tvSendAction.setOnClickListener(this);
        tvSendMsgAction.setOnClickListener(this);
        ivGoodsAction.setOnClickListener(this);
        ivCouponAction.setOnClickListener(this);
        ivClossAction.setOnClickListener(this);
        ivExitLive.setOnClickListener(this);
        ivSmallScreen.setOnClickListener(this);
        view.findViewById(R.id.click_hide).setOnClickListener(this);
        LinearLayout.LayoutParams layoutParams =
                (LinearLayout.LayoutParams) recView.getLayoutParams();
        // Chat list width is two thirds of the first value from getScreenHW, in integer math; for
        // 1080, 1080*2=2160 and 2160/3=720.
        layoutParams.width = AppUtils.getScreenHW(getActivity())[0] * 2 / 3;
        //绑定参数
        Bundle bundle = getArguments();
        // Without arguments, no chatroom id is set and none of the three startup requests is made.
        if (bundle != null) {
            chatroomId = bundle.getString("chatroomId");
            getGoodsList();
            getLievCoupons();
            getLiveShare();
        }
        setListener();
        initChatList();
        // Connects with the token and room id kept in shared preferences, not with the chatroomId
        // from the arguments.
        RongUtils.connect(SharedUtils.getStringSharedPreferences(getActivity(), "TOKEN"),
                SharedUtils.getStringSharedPreferences(getActivity(), "ROOM_ID"));
    }


    /**
     * Runs on each start of the dialog, so the key listener and full-screen window attributes are
     * applied again after every stop.
     */
    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        dialog.setCanceledOnTouchOutside(false);
        //不能取消
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // Acts on ACTION_UP only, so one press triggers once. A first back press closes an
                // open keyboard, and the next one finishes the host activity. The back key is
                // consumed, so the dialog itself is never cancelled by it.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() ==
                        KeyEvent.ACTION_UP) {
                    if (isKeyboardOpen) {
                        hideKeyboardFrom(context);
                    } else {
                        ((Activity) context).finish();
                    }
                }
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        Window window = dialog.getWindow();
        if (window != null) {
            // dialog铺满全屏（系统默认Dialog左右有较大margin）
            window.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            // Zero dim keeps whatever lies behind the transparent dialog fully visible.
            params.dimAmount = 0f;
            window.setAttributes(params);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering is wrapped so that a failure there cannot stop the receive listener from
        // being cleared next.
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
        }
        // Clears the global receive listener so incoming messages no longer reach this destroyed
        // fragment's handler.
        RongIMClient.setOnReceiveMessageListener(null);
    }


    /**
     * Sets a vertical list with 8dp item spacing; the adapter is given msgModels, so an append to
     * that list plus notifyItem is all it takes to show a row.
     */
    private void initChatList() {
        // 设置RecyclerView的固定大小
        recView.setHasFixedSize(true);
        // 设置RecyclerView管理器的布局方向（只有垂直方向和水平方向两种选择）
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        // 设置RecyclerView的间距
        recView.addItemDecoration(new SpaceItemDecoration(AppUtils.dip2px(getActivity(), 8)));
        recView.setLayoutManager(llm);
        adapter = new MsgAdapter(getActivity(), msgModels);
        recView.setAdapter(adapter);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.click_hide:
                InputUtils.hideInput(getActivity());
                break;
            case R.id.ivClossAction:
                // Without a share reply there is nothing to share, so only a toast is shown.
                if (model == null) {
                    ToastUtil.showShortToast(getActivity(), "未获取到分享信息");
                    return;
                }
                ShareUtils.shareToMiniWX(getActivity(), model);
                break;
            case R.id.ivCouponAction:
                // The refresh is only posted here; the dialog is built at once from couponModels
                // as it stands, and success clears and refills that list when the reply comes
                // back.
                getLievCoupons();
                CouponDialog couponDialog = new CouponDialog(getActivity(), couponModels);
                couponDialog.builder().show();
                break;
            case R.id.ivExitLive:
                // Leaves the chatroom named in the arguments, then closes the host activity.
                RongUtils.quitChatRoom(chatroomId);
                getActivity().finish();
                break;
            case R.id.ivGoodsAction:
                // Same pattern as coupons: the goods request is posted and the dialog is opened at
                // once with the current goods list.
                getGoodsList();
                GoodsDialog goodsDialog = new GoodsDialog(getActivity(), goods);
                goodsDialog.builder().show();
                break;
            case R.id.ivSmallScreen:
                // Posts an empty Object, since only the tag carries meaning for the subscribers.
                EventBus.getDefault().post(new Object(), "SUBSCRIBERCONFIG_SMALL_SCREEN");
                break;
            case R.id.tvSendAction:
                // Trimmed text is wrapped as JSON with iType 0; getMsg returns an empty string for
                // blank input or a JSON failure, so "   " ends in the toast below, while " hi "
                // becomes content "hi".
                strMsg = etSendMsg.getText().toString().trim();
                strMsg = getMsg(strMsg, 0);
                if (strMsg.isEmpty()) {
                    ToastUtils.show("不能发送空消息");
                    return;
                }
                sendMessage(strMsg);
                break;
            case R.id.tvSendMsgAction:
                // Swaps the placeholder button for the input row and opens the keyboard on the
                // text field.
                llEtMsg.setVisibility(View.VISIBLE);
                tvSendMsgAction.setVisibility(View.INVISIBLE);
                InputUtils.showInput(getActivity(), etSendMsg);
                break;
            default:
                break;
        }
    }

    //监听
    @Subscriber(tag = "SUBSCRIBERCONFIG_UPDATE_CHATFRAGMENT_VIEW")
    void updateView(boolean isOpen) {
        isKeyboardOpen = isOpen;
        setViewHide(isOpen);
    }


    //加入直播间
    @Subscriber(tag = "SUBSCRIBERCONFIG_JOINCHATROOM")
    void joinChatRoom(Object o) {
        if (isSendMsg) {
            isSendMsg = false;
            // The notice uses iType 1, and a receiving handler answers iType 1 by asking for the
            // chat room info.
            String userName = SharedUtils.getStringSharedPreferences(getActivity(), "USER_NAME");
            strMsg = getMsg(userName + "进入直播间", 1);
            sendMessage(strMsg);
        }

    }


    /**
     * Stores the id under the same "chatroomId" key that onViewCreated reads back.
     */
    public static ChatFragment newInstance(String chatroomId) {
        ChatFragment f = new ChatFragment();
        Bundle args = new Bundle();
        args.putString("chatroomId", chatroomId);
        f.setArguments(args);
        return f;
    }


    /**
     * Built without a Looper, so it runs on the thread that creates the fragment (normally the
     * main thread). It adds the received message (msg.obj) to msgModels and acts on that message.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                // The message is listed before its content is parsed, so content that is not JSON
                // still shows up but triggers no action, because the try swallows the parse
                // failure.
                MsgModel model = (MsgModel) msg.obj;
                msgModels.add(model);
                notifyItem();
                JSONObject object = new JSONObject(model.getContent());
                if (object.getInt("iType") == 1) {
                    // Room-entry notice from someone else: asks for fresh chat room info.
                    RongUtils.getChatRoomInfo(chatroomId, 0);
                } else if (object.getInt("iType") == 2) {
                    // End-of-live signal: tells the user, leaves the room id held in preferences
                    // and closes the host.
                    ToastUtil.showShortToast(getActivity(), "直播已结束");
                    RongUtils.quitChatRoom(SharedUtils.getStringSharedPreferences(getActivity(), "ROOM_ID"));
                    getActivity().finish();
                }
            } catch (Exception e) {

            }
        }
    };


    //关闭软件盘
    public void hideKeyboardFrom(Context context) {
        // Does nothing when the fragment has no view yet; otherwise it resets the flag and layout
        // first, then hides the keyboard.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            View view = getView();
            if (view != null) {
                isKeyboardOpen = false;
                setViewHide(false);
                // The root view's window token identifies the dialog window, so the keyboard is
                // hidden for whichever field there has focus.
                imm.hideSoftInputFromWindow(view.getRootView().getWindowToken(), 0);
            }
        }
    }

    /**
     * Two states: input row shown with the placeholder invisible (it still takes up space), or
     * input row gone with the placeholder visible.
     */
    private void setViewHide(boolean isOpen) {
        if (isOpen) {
            llEtMsg.setVisibility(View.VISIBLE);
            tvSendMsgAction.setVisibility(View.INVISIBLE);
        } else {
            llEtMsg.setVisibility(View.GONE);
            tvSendMsgAction.setVisibility(View.VISIBLE);
        }
    }


    //设置消息监听
    public void setListener() {
        RongIMClient.getInstance();
        // This callback runs off the main thread, so it hands each message to the handler, which
        // lists it. Only the first searchable word is kept, and messages without one are dropped.
        RongIMClient.setOnReceiveMessageListener(new RongIMClient.OnReceiveMessageWrapperListener() {
            @Override
            public boolean onReceived(io.rong.imlib.model.Message message, int left, boolean hasPackage, boolean offline) {
                try {
                    List<String> list = message.getContent().getSearchableWord();
                    if (list != null && list.size() > 0) {
                        // Second argument 1 tags a received message; onSuccess uses 0 for messages
                        // this client sent.
                        MsgModel model = new MsgModel(list.get(0), 1);
                        Message msg = new Message();
                        msg.arg1 = 0;
                        msg.obj = model;
                        handler.sendMessage(msg);
                    }
                } catch (Exception e) {

                }
                return false;
            }
        });


    }


    //发送消息
    public void sendMessage(String str) {

        // Wraps the payload as a text message to chatroomId as a CHATROOM conversation; the
        // client's own copy is listed only on success, so a failed send lists nothing and keeps
        // the typed text.
        TextMessage txtMessage = TextMessage.obtain(str);
        io.rong.imlib.model.Message myMessage = io.rong.imlib.model.Message.obtain(chatroomId, Conversation.ConversationType.CHATROOM, txtMessage);
        RongIMClient.getInstance().sendMessage(myMessage, null, null, new IRongCallback.ISendMessageCallback() {
            @Override
            public void onAttached(io.rong.imlib.model.Message message) {

            }

            @Override
            public void onSuccess(io.rong.imlib.model.Message message) {
                // Also clears the field when the join notice succeeds, even though the notice was
                // never typed there.
                etSendMsg.setText("");
                List<String> list = message.getContent().getSearchableWord();
                if (list != null && list.size() > 0) {
                    MsgModel model = new MsgModel(list.get(0), 0);
                    msgModels.add(model);
                    notifyItem();
                }
            }

            @Override
            public void onError(io.rong.imlib.model.Message message, RongIMClient.ErrorCode errorCode) {
                ToastUtils.show("消息发送失败了");
            }
        });
    }


    /**
     * Treats the last list entry as the new one, which holds because both callers append just
     * before calling; with 5 items it inserts and scrolls to position 4.
     */
    private void notifyItem() {
        adapter.notifyItemInserted(msgModels.size() - 1);
        // 将RcyclerView定位到指定位置（mRcyclerView.smoothScrollToPosition(adapter.getItemCount() - 1)有平滑过程）
        recView.scrollToPosition(msgModels.size() - 1);
    }


    /**
     * 组装消息内容及用户信息，内容为空时返回空字符串
     */
    private String getMsg(String content, int type) {
        try {
            if (StringUtils.isEmpty(content)) {
                return "";
            }
            JSONObject object = new JSONObject();
            object.put("name", SharedUtils.getStringSharedPreferences(getActivity(), "USER_NAME"));
            object.put("headimg", SharedUtils.getStringSharedPreferences(getActivity(), "HEAD_IMAGE"));
            object.put("content", content);
            object.put("iType", type);
            return object.toString();
        } catch (Throwable tr) {
            return "";
        }
    }


    /**
     * 获取商品列表
     */
    private void getGoodsList() {
        // Request type 0 sends the reply to the goods branch of success; iSource is fixed at 2,
        // and both ids come from shared preferences. A failure while building the body means
        // nothing is posted.
        try {
            JSONObject object = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("uLiveId", SharedUtils.getStringSharedPreferences(getActivity(), "uLiveId"));
            data.put("iSource", 2);
            data.put("uClientId", SharedUtils.getStringSharedPreferences(getActivity(), "uClientId"));
            object.put("data", data);
            object.put("method", "GetLiveSvc");
            okhttpUtils.postAsync(object.toString(), 0);
        } catch (Exception e) {
        }
    }


    /**
     * 获取优惠券
     */
    private void getLievCoupons() {
        // Same body as the goods request but with another method name and request type 1, whose
        // reply refills couponModels.
        try {
            JSONObject object = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("uLiveId", SharedUtils.getStringSharedPreferences(getActivity(), "uLiveId"));
            data.put("iSource", 2);
            data.put("uClientId", SharedUtils.getStringSharedPreferences(getActivity(), "uClientId"));
            object.put("data", data);
            object.put("method", "GetLievCoupons");
            okhttpUtils.postAsync(object.toString(), 1);
        } catch (Exception e) {

        }
    }


    /**
     * 获取直播分享信息
     */
    private void getLiveShare() {
        // Sends only the live id, and request type 2 makes success build the share model.
        try {
            JSONObject object = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("uLiveId", SharedUtils.getStringSharedPreferences(getActivity(), "uLiveId"));
            object.put("data", data);
            object.put("method", "GetLiveShare");
            okhttpUtils.postAsync(object.toString(), 2);
        } catch (Exception e) {

        }
    }


    /**
     * A reply with success false shows the server message and changes no state; otherwise type
     * picks which list or model is replaced, and unknown types are ignored.
     */
    @Override
    public void success(int type, String response) {
        try {
            // Created once, on the first reply, and reused after that.
            if (gson == null) {
                gson = new Gson();
            }
            JSONObject object = new JSONObject(response);
            if (!object.getBoolean("success")) {
                ToastUtil.showShortToast(getActivity(), object.getString("message"));
                return;
            }
            switch (type) {
                case 0:
                    // Cleared before parsing, so a data field that fails to parse leaves the list
                    // empty rather than stale.
                    goods.clear();
                    goods.addAll(gson.fromJson(object.getString("data"), new TypeToken<List<GoodModel>>() {
                    }.getType()));
                    break;
                case 1:
                    couponModels.clear();
                    couponModels.addAll(gson.fromJson(object.getString("data"), new TypeToken<List<CouponModel>>() {
                    }.getType()));
                    break;
                case 2:
                    // A new model replaces the old one only once every earlier step has run; the
                    // title is used both as title and as content.
                    model = new ShareModel();
                    model.jumpurl = "http://www.qq.com";
                    model.modeType = 0;
                    model.userName = object.getJSONObject("data").getString("wxAccount");
                    model.imgurl = object.getJSONObject("data").getString("sShareImg");
                    model.path = object.getJSONObject("data").getString("sPath");
                    model.title = object.getJSONObject("data").getString("sTitle");
                    model.content = object.getJSONObject("data").getString("sTitle");
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Failed requests leave goods, coupons and the share model as they were.
     */
    @Override
    public void error(int type, String response) {

    }


}
