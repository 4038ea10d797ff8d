/*
 * Shows a bottom sheet listing coupons and claims a coupon when the adapter reports a tap on its
 * row. getCoupon records the row and posts a GainLiveCoupon request through OkhttpUtils with the
 * coupon ID and the stored client ID, using the row index as the request code. The reply comes
 * back through success or error. A successful reply sets bGet on that row and refreshes the list.
 * builder() must run before setCancelable or show, because it creates the Dialog.
 */
package com.ixsario.khbu.weight.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixsario.khbu.R;
import com.ixsario.khbu.adapter.CouponAdapter;
import com.ixsario.khbu.http.OkhttpUtils;
import com.ixsario.khbu.model.CouponModel;
import com.ixsario.khbu.utils.SharedUtils;
import com.ixsario.khbu.utils.ToastUtil;

import java.util.List;

import org.json.JSONObject;

public class CouponDialog implements CouponAdapter.CouponListener, OkhttpUtils.OkHttpListener {

    private Activity context;
    private Dialog dialog;
    private LinearLayout lLayout_bg;
    private Display display;

    private TextView tvGoodsNum;
    private ListView lvGoods;

    private CouponAdapter adapter;
    private List<CouponModel> coupons;

    private OkhttpUtils okhttpUtils;

    /**
     * Index of the row last requested. It is sent as the request code, so success() marks the row
     * that its reply is for, even after a second tap.
     */
    private int item;

    public CouponDialog(Activity context, List<CouponModel> coupons) {
        this.context = context;
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
        this.coupons = coupons;
        // The adapter shares the coupons list, so setting bGet on an element shows up after
        // notifyDataSetChanged.
        adapter = new CouponAdapter(context,context,this,coupons);
        // This class is the listener for replies, so the results of postAsync arrive in success()
        // and error().
        okhttpUtils = new OkhttpUtils(context,this);
    }

    public CouponDialog builder() {

        View view = LayoutInflater.from(context).inflate(
                R.layout.dialog_goods, null);

        lLayout_bg = (LinearLayout) view.findViewById(R.id.lLayout_bg);
        tvGoodsNum = view.findViewById(R.id.tvGoodsNum);
        lvGoods = view.findViewById(R.id.lvGoods);

        dialog = new Dialog(context, R.style.ActionSheetDialogStyle);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.setContentView(view);
        dialog.setCancelable(true);

        //定义Dialog布局和参数
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                display.getWidth(), (int) (display.getHeight() * 0.4));

        // The panel is the full display width and 40% of its height; for example, a display 1920
        // pixels high gives (int)(1920 * 0.4) = 768.
        lLayout_bg.setLayoutParams(params);
        lvGoods.setAdapter(adapter);

        // The count is read once here, so later changes to coupons do not update the header.
        tvGoodsNum.setText("共"+coupons.size()+"种优惠券");
        return this;
    }


    public CouponDialog setCancelable(boolean cancel){
        dialog.setCancelable(cancel);
        return this;

    }


    public void show(){
        // Does nothing before builder() or while the sheet is already showing.
        if (dialog != null && !dialog.isShowing()){
            dialog.show();
        }
    }

    @Override
    public void getCoupon(int position, CouponModel model) {
        item = position;
        // The coupon ID is read from the coupons list at the tapped position.
        gainLiveCoupon(coupons.get(position).ID);
    }

    private void gainLiveCoupon(String id){
        try{
            JSONObject object =new JSONObject();
            JSONObject jsonObject = new JSONObject();
            // The body has the form
            // {"method":"GainLiveCoupon","data":{"uCouponId":id,"uClientId":stored value}}, and
            // uClientId comes from shared preferences.
            jsonObject.put("uCouponId",id);
            jsonObject.put("uClientId", SharedUtils.getStringSharedPreferences(context, "uClientId"));
            object.put("data",jsonObject);
            object.put("method","GainLiveCoupon");
            // The row index is the request code, so success() knows which row to mark.
            okhttpUtils.postAsync(object.toString(),item);
        }catch (Exception e){}
    }

    @Override
    public void success(int position, String response) {
        try{
            JSONObject jsonObject =new JSONObject(response);
            // A reply with success false shows its message as a toast and leaves the row
            // unclaimed.
            if (!jsonObject.getBoolean("success")){
                ToastUtil.showShortToast(context,jsonObject.getString("message"));
                return;
            }
            // position is the request code that gainLiveCoupon sent, so this marks the row whose
            // request produced the reply.
            coupons.get(position).bGet = true;
            adapter.notifyDataSetChanged();
        }catch (Exception e){}
    }

    @Override
    public void error(int position, String message) {
        // A failed request only shows the message, and the row's bGet stays as it was.
        ToastUtil.showShortToast(context,message);
    }
}
