/*
 * Plays a live stream in LiveFragment and joins a chat room, using the stream URL, token and room
 * id saved in shared preferences. The screen is kept on, and a wake lock is held only between
 * onResume and onPause. Soft keyboard opening and closing is rebroadcast on EventBus as
 * true/false, and chat room count events update the popularity text. Switching to small screen
 * starts FloatingVideoService when overlay permission is granted; otherwise the BaseDilog answer
 * goes to dialogAction, and the overlay permission result comes back through onActivityResult with
 * code 111.
 */
package com.ixsario.khbu.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.ixsario.khbu.R;
import com.ixsario.khbu.other.SoftKeyboardStateWatcher;
import com.ixsario.khbu.rong.RongUtils;
import com.ixsario.khbu.service.FloatingVideoService;
import com.ixsario.khbu.ui.fragment.LiveFragment;
import com.ixsario.khbu.utils.SharedUtils;
import com.ixsario.khbu.weight.dialog.BaseDilog;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

public class LiveActy extends AppCompatActivity implements BaseDilog.BaseDialogOnClickListener {

    private LiveFragment ftLive;
    private PowerManager.WakeLock mWakeLock;
    private String videoPath;
    private String chatroomId = "";
    private String token = "";


    @BindView(R.id.ivUserIcon)
    ImageView ivUserIcon;
    @BindView(R.id.tvUserName)
    TextView tvUserName;
    @BindView(R.id.tvPopularity)
    TextView tvPopularity;

    @Override
    protected void onRestart() {
        // Coming back from the stopped state restarts playback with the same stored URL, room id
        // and token.
        super.onRestart();
        ftLive.init(videoPath, chatroomId, token).startVideo();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.acty_live);
        ButterKnife.bind(this);

        // The fragment comes from the layout; both onCreate and onRestart call init on it.
        ftLive = (LiveFragment) getSupportFragmentManager().findFragmentById(R.id.fragment4);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null)
            mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "WakeLock");
        videoPath = SharedUtils.getStringSharedPreferences(this, "URL_BOFAGN");
        token = SharedUtils.getStringSharedPreferences(this, "TOKEN");
        chatroomId = SharedUtils.getStringSharedPreferences(this, "ROOM_ID");

        // init returns the fragment, which allows startVideo to be chained.
        ftLive.init(videoPath, chatroomId, token).startVideo();
        RongUtils.joinChatRoom(chatroomId);

        watcher = new SoftKeyboardStateWatcher(findViewById(R.id.rlTtest), this);

        watcher.addSoftKeyboardStateListener(new SoftKeyboardStateWatcher.SoftKeyboardStateListener() {
            @Override
            public void onSoftKeyboardOpened(int keyboardHeightInPx) {
                // true means the keyboard opened and false means it closed, both on the same tag.
                EventBus.getDefault().post(true, "SUBSCRIBERCONFIG_UPDATE_CHATFRAGMENT_VIEW");
            }

            @Override
            public void onSoftKeyboardClosed() {
                EventBus.getDefault().post(false, "SUBSCRIBERCONFIG_UPDATE_CHATFRAGMENT_VIEW");

            }
        });

        Glide.with(this).load(SharedUtils.getStringSharedPreferences(this, "HEAD_IMAGE_ZHUBO")).circleCrop().into(ivUserIcon);
        tvUserName.setText(SharedUtils.getStringSharedPreferences(this, "USER_NAME_ZHUBO"));


    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mWakeLock != null) {
            // Acquired with no timeout, so the release in onPause is what frees it.
            mWakeLock.acquire();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mWakeLock != null) {
            mWakeLock.release();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        RongUtils.quitChatRoom(chatroomId);
        EventBus.getDefault().unregister(this);
    }


    @Subscriber(tag = "SUBSCRIBERCONFIG_RONG_CHATROOM_COUNT")
    public void setCount(int count) {
        tvPopularity.setText("人气值" + count);
    }


    @Subscriber(tag = "SUBSCRIBERCONFIG_SMALL_SCREEN")
    public void smallScreen(Object obj) {
        // With overlay permission, starts the floating service, quits the room and finishes;
        // without it, a dialog asks the user, and the answer arrives in dialogAction.
        if (Settings.canDrawOverlays(this)) {
            startService(new Intent(LiveActy.this, FloatingVideoService.class));
            RongUtils.quitChatRoom(chatroomId);
            this.finish();
        } else {
            new BaseDilog(this, this).builder().setTitle("温馨提示").setMsg("当前无权限，请授权!").show();
        }


    }


    public void startFloatingVideoService() {
        // Does nothing if the service is already running. Without permission it opens the system
        // overlay settings with request code 111.
        if (FloatingVideoService.isStarted) {

        } else {// 开启悬浮窗的服务
            if (!Settings.canDrawOverlays(this)) {// 先判断是否有悬浮窗权限
                Toast.makeText(this, "当前无权限，请授权", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 111);
            } else {
                startService(new Intent(LiveActy.this, FloatingVideoService.class));
            }
        }
    }

    @Override
    public void dialogAction(boolean bl) {
        if (bl) {
            startFloatingVideoService();
        } else {
            RongUtils.quitChatRoom(chatroomId);
            this.finish();
        }
    }

    private SoftKeyboardStateWatcher watcher;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Whatever the result, the activity quits the room and finishes; the service starts only
        // if permission is now granted.
        if (requestCode == 111) {
            if (!Settings.canDrawOverlays(this)) {// 先判断是否有悬浮窗权限
                Toast.makeText(this, "授权失败", Toast.LENGTH_SHORT).show();
            } else {
                startService(new Intent(LiveActy.this, FloatingVideoService.class));
            }
            RongUtils.quitChatRoom(chatroomId);
            this.finish();
        }
    }
}
