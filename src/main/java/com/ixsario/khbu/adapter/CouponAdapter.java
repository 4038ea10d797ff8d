/*
 * Renders CouponModel rows whose claim button reports back to a caller-supplied CouponListener.
 * getView inflates the row layout only when no recycled view is available and keeps a ViewHolder
 * in the view's tag. It then fills the money, rule and validity text and styles the button from
 * bGet. Clicks reach getCoupon only while bGet is false, and the adapter itself never changes
 * bGet.
 */
package com.ixsario.khbu.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixsario.khbu.R;
import com.ixsario.khbu.model.CouponModel;

import java.util.List;

public class CouponAdapter extends SimpleBaseAdapter<CouponModel> {

    private Activity mActivity;
    private CouponListener listener;
    private LayoutInflater inflater;

    public CouponAdapter(Context context, Activity activity, CouponListener listener, List<CouponModel> allList) {
        super(context, allList);
        mActivity = activity;
        this.listener = listener;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means nothing to recycle, so a row is inflated and its holder cached
        // in the tag. Otherwise the cached holder is reused without new view lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_coupon, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final CouponModel model = allList.get(position);
        holder.tvCouponMoney.setText(model.iValue + "");
        holder.tvCouponRule.setText("满" + model.iRequire + "使用");
        holder.tvCouponTime.setText(model.sName + "，即获取之日起" + model.iEffectDays + "天有效");
        // Both branches set the background and the label, so a recycled row never keeps the
        // claimed or unclaimed style of the item it showed before.
        if (!model.bGet) {
            holder.btnLeft.setBackgroundResource(R.drawable.selector_coupon_get);
            holder.btnLeft.setText("立即获取");
        } else {
            holder.btnLeft.setBackgroundResource(R.drawable.selector_coupon_no);
            holder.btnLeft.setText("已获取");
        }
        // The listener is replaced on every bind, so a click sees this row's model and position
        // rather than those of an earlier item shown in the same recycled view.
        holder.btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!model.bGet) {
                    listener.getCoupon(position, model);
                }
            }
        });
        return convertView;
    }

    class ViewHolder {
        @BindView(R.id.tvCouponMoney)
        TextView tvCouponMoney;
        @BindView(R.id.tvCouponRule)
        TextView tvCouponRule;
        @BindView(R.id.tvCouponTime)
        TextView tvCouponTime;
        @BindView(R.id.btnLeft)
        Button btnLeft;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

    public interface CouponListener {
        void getCoupon(int position, CouponModel model);
    }
}
