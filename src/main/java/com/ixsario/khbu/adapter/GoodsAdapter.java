/*
 * Renders GoodModel rows as name, introduction, price and a rounded product image, and turns a tap
 * on a row into EventBus posts. getView recycles rows through a ViewHolder kept in the view tag
 * and loads sImage with Glide. It wires the action area so a tap posts a small-screen event and
 * then a goods-detail request carrying the item's ID. What follows depends on the subscribers
 * registered under those tags.
 */
package com.ixsario.khbu.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.ixsario.khbu.R;
import com.ixsario.khbu.model.GoodModel;

import java.util.List;

import org.simple.eventbus.EventBus;

public class GoodsAdapter  extends SimpleBaseAdapter<GoodModel>{
    private Activity mActivity;
    private LayoutInflater inflater;
    public GoodsAdapter(Context context, Activity activity, List<GoodModel> allList) {
        super(context, allList);
        this.mActivity = activity;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (view ==null){
            view = inflater.inflate(R.layout.item_goods,viewGroup,false);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) view.getTag();
        }
        final GoodModel  goodModel = allList.get(i);

        viewHolder.tvGoodsName.setText(goodModel.sName);
        viewHolder.tvGoodsSpec.setText(goodModel.sIntroduce);
        viewHolder.tvGoodsPrice.setText("¥"+goodModel.dPrice);
        // CenterCrop runs before RoundedCorners, so the corners are cut on the already cropped
        // image. The 10 dp radius is turned into pixels using the display density; for example,
        // density 2.0 gives 20.0, cast to 20 px.
        Glide.with(context).load(goodModel.sImage)
                .transform(new CenterCrop(),
                        new RoundedCorners((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10F, mActivity.getResources().getDisplayMetrics()))
                ).into(viewHolder.ivGoodsIcon);
        viewHolder.rlAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two posts go out in this order, so small-screen subscribers receive their
                // event before the detail request carrying the ID.
                EventBus.getDefault().post(new Object(), "SUBSCRIBERCONFIG_SMALL_SCREEN");
                EventBus.getDefault().post(goodModel.ID,
                        "SUBSCRIBERCONFIG_START_GOODS_DETAIL");
            }
        });

        return view;
    }

    class ViewHolder {
        @BindView(R.id.rlAction)
        RelativeLayout rlAction;
        @BindView(R.id.ivGoodsIcon)
        ImageView ivGoodsIcon;
        @BindView(R.id.tvGoodsName)
        TextView tvGoodsName;
        @BindView(R.id.tvGoodsSpec)
        TextView tvGoodsSpec;
        @BindView(R.id.tvGoodsPrice)
        TextView tvGoodsPrice;

        public ViewHolder(View view) {

            ButterKnife.bind(this,view);
        }
    }
}
