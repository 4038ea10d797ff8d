package com.ixsario.khbu.weight;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ProgressBar;

import com.ixsario.khbu.R;

/**
 * Keeps a show counter so nested show/dismiss pairs keep the dialog visible until the last
 * matching dismiss.
 */
public class LoadingDialog extends Dialog {
    private Context context;

    ProgressBar image;
    static  Animation operatingAnim;

    int showCount;


    private LoadingDialog(Context context) {
        super(context);
        this.context = context;
    }

    private LoadingDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected LoadingDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Each call builds a new dialog. The back key can cancel it, but a touch outside cannot.
     */
    public static LoadingDialog createDialog(Context context){
        LoadingDialog progressDialog = new LoadingDialog(context,R.style.ProgressDialogStyle);
        progressDialog.setCanceledOnTouchOutside(false);

        View view = LayoutInflater.from(context).inflate(R.layout.loading_layout,null,false);
        progressDialog.image = (ProgressBar) view.findViewById(R.id.loadingImageView);


        progressDialog.setContentView(view);
        progressDialog.setCancelable(true);
        progressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        return progressDialog;
    }

    public LoadingDialog setTitle(String strTitle){
        return this;
    }

    @Override
    public void show() {
        Log.e("TAG",showCount+"fff");
        // This counts every call, even when the dialog is already showing, so each show needs its
        // own dismiss.
        showCount++;
        if (isShowing()){
            return;
        }
        super.show();
        this.setCanceledOnTouchOutside(false);

    }

    @Override
    public void dismiss() {
        Log.e("TAG",showCount+"ggg");
        showCount--;
        // Only the dismiss that brings the count to zero or below closes the window. For example,
        // show twice and dismiss once leaves the count at 1 and the dialog open.
        if (showCount>0){
            return;
        }
        super.dismiss();
    }

    /**
     * Setting the count to one lets the following dismiss bring it to zero, so the window closes
     * whatever shows are pending and later show/dismiss pairs count from zero again.
     */
    public void allDismiss(){
        showCount = 1;
        dismiss();
    }

    /**
     * A cancel (the back key) closes the window whatever shows are pending, as allDismiss does.
     */
    @Override
    public void cancel(){
        showCount = 1;
        super.cancel();
    }
}
