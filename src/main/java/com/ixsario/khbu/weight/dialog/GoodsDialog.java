/*
 * Shows a bottom sheet that lists goods through GoodsAdapter under a header with their count. The
 * constructor keeps the list and builds the adapter. builder() inflates the dialog_goods layout,
 * creates the Dialog and attaches the adapter, and it must run before setCancelable or show. This
 * class sets no click listeners and makes no requests of its own.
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
import com.ixsario.khbu.adapter.GoodsAdapter;
import com.ixsario.khbu.model.GoodModel;

import java.util.List;

public class GoodsDialog {

    private Activity context;
    private Dialog dialog;
    private LinearLayout lLayout_bg;
    private Display display;

    private TextView tvGoodsNum;
    private ListView lvGoods;

    private GoodsAdapter adapter;
    private List<GoodModel> goods;

    public GoodsDialog(Activity context, List<GoodModel> goods) {
        this.context = context;
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();

        this.goods = goods;

        // The adapter is built here, but it is attached to the list view only in builder().
        adapter = new GoodsAdapter(context,context, goods);

    }

    public GoodsDialog builder() {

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
                display.getWidth(), (int) (display.getHeight() * 0.5));

        // The panel is the full display width and half its height; for example, a display 1920
        // pixels high gives 960.
        lLayout_bg.setLayoutParams(params);
        lvGoods.setAdapter(adapter);

        // The count is read once at build time; three goods show the header "共3件商品服务".
        tvGoodsNum.setText("共"+goods.size()+"件商品服务");
        return this;
    }


    public GoodsDialog setCancelable(boolean cancel){
        dialog.setCancelable(cancel);
        return this;

    }


    public void show(){
        // Does nothing before builder() or while the sheet is already showing.
        if (dialog != null && !dialog.isShowing()){
            dialog.show();
        }
    }
}
