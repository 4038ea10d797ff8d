/*
 * Shows a bottom share sheet with two targets and passes the chosen one to a listener as an int.
 * builder() inflates dialog_share, creates the Dialog and wires the two rows. It must run before
 * setCancelable, and show and dismiss do nothing until it has. Unlike BaseDilog, a tap here closes
 * the sheet itself right after the listener returns.
 */
package com.ixsario.khbu.weight.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixsario.khbu.R;

public class ShareDialog {

    private Activity context;
    private Dialog dialog;
    private LinearLayout lLayout_bg;

    private Display display;
    private ShareOnClickListener listener;
    private TextView tvMoments;
    private TextView tvFriends;


    public ShareDialog(Activity context, ShareOnClickListener listener) {
        this.context = context;
        this.listener = listener;
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
    }

    public ShareDialog builder() {

        View view = LayoutInflater.from(context).inflate(
                R.layout.dialog_share, null);

        lLayout_bg = (LinearLayout) view.findViewById(R.id.lLayout_bg);
        tvFriends = view.findViewById(R.id.tvFriends);
        tvMoments = view.findViewById(R.id.tvMoments);

        dialog = new Dialog(context, R.style.ActionSheetDialogStyle);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.setContentView(view);
        dialog.setCancelable(true);

        //定义Dialog布局和参数
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                display.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);

        // The panel is the full display width, and its height wraps the two rows.
        lLayout_bg.setLayoutParams(params);


        tvFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismiss(), so the sheet is still open while it runs. If
                // the listener closes it, the later dismiss() finds it closed and skips.
                listener.wechatShare(0);
                dismiss();
            }
        });
        tvMoments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.wechatShare(1);
                dismiss();
            }
        });

        return this;
    }


    public ShareDialog setCancelable(boolean cancel){
        dialog.setCancelable(cancel);
        return this;

    }

    public void dismiss(){
        // The isShowing check makes a second call, or a call before builder(), do nothing.
        if (dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
    }

    public void show(){
        if (dialog != null && !dialog.isShowing()){
            dialog.show();
        }
    }

    /**
     * 分享目标点击回调：0 好友，1 朋友圈
     */
    public interface ShareOnClickListener{
        /**
         * This class only ever passes 0 or 1 as state.
         */
        void wechatShare(int state);
    }
}
