/*
 * Builds a centred confirm/cancel dialog from the base_dialog layout and reports which of its two
 * buttons was tapped to a listener. The constructor keeps the activity, the listener and the
 * default display. builder() must run next, because it inflates the views and creates the Dialog
 * that every setter and setCancelable use. The text setters return this so they chain after
 * builder(). Tapping a button only calls the listener and does not close the window, so the caller
 * closes it with dismiss().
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
import com.ixsario.khbu.utils.StringUtils;

public class BaseDilog {

    private Activity context;
    private Dialog dialog;
    private LinearLayout lLayout_bg;

    private Display display;
    private BaseDialogOnClickListener listener;
    private TextView tvTitle;
    private TextView tvMsg;
    private TextView tvCancel;
    private TextView tvSubmit;

    public BaseDilog(Activity context, BaseDialogOnClickListener listener) {
        this.context = context;
        this.listener = listener;
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        // The display is read once here, and its width when builder() runs sets the panel width.
        display = windowManager.getDefaultDisplay();
    }

    /**
     * Each call inflates fresh views and creates a new Dialog, replacing the ones held by the
     * fields.
     */
    public BaseDilog builder() {

        View view = LayoutInflater.from(context).inflate(
                R.layout.base_dialog, null);

        lLayout_bg = (LinearLayout) view.findViewById(R.id.lLayout_bg);
        tvTitle =  view.findViewById(R.id.tvTitle);
        tvMsg = view.findViewById(R.id.tvMsg);
        tvCancel = view.findViewById(R.id.tvCancel);
        tvSubmit = view.findViewById(R.id.tvSubmit);

        dialog = new Dialog(context, R.style.ActionSheetDialogStyle);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.setContentView(view);
        dialog.setCancelable(true);

        //定义Dialog布局和参数
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                (int) (display.getWidth() * 0.75), ViewGroup.LayoutParams.WRAP_CONTENT);

        // The panel is 75% of the display width, and its height fits the content; for example, a
        // display 1080 pixels wide gives (int)(1080 * 0.75) = 810.
        lLayout_bg.setLayoutParams(params);

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Neither button dismisses the dialog here; the listener decides whether to call
                // dismiss().
                listener.dialogAction(false);
            }
        });
        tvSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.dialogAction(true);
            }
        });

        return this;
    }

    /**
     * A message that StringUtils.isEmpty reports as empty keeps the text already in the layout.
     * This needs builder() first, since tvMsg is assigned there.
     */
    public BaseDilog setMsg(String msg) {
        if (!StringUtils.isEmpty(msg)){
            tvMsg.setText(msg);
        }
        return this;
    }

    public BaseDilog setTitle(String title) {
        if (!StringUtils.isEmpty(title)){
            tvTitle.setText(title);
        }
        return this;
    }

    public BaseDilog setCancel(String cancel) {
        if (!StringUtils.isEmpty(cancel)){
            tvCancel.setText(cancel);
        }
        return this;
    }

    public BaseDilog setSubmit(String submit) {
        if (!StringUtils.isEmpty(submit)){
            tvSubmit.setText(submit);
        }
        return this;
    }

    /**
     * This needs builder() first, because dialog is null until then.
     */
    public BaseDilog setCancelable(boolean cancel){
        dialog.setCancelable(cancel);
        return this;

    }

    /**
     * Does nothing before builder() or when the window is already closed.
     */
    public void dismiss(){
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
     * 取消/确定按钮点击回调
     */
    public interface BaseDialogOnClickListener{
        /**
         * confirm is true for the submit button and false for the cancel button.
         */
        void dialogAction(boolean confirm);
    }
}
