/*
 * Binds the four row views of a coupon list item onto a CouponAdapter.ViewHolder, and releases
 * them again. The constructor looks each view up by id under the given root and stores it in the
 * holder's fields. unbind nulls those fields and the target reference, so it can run once.
 */
package com.ixsario.khbu.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixsario.khbu.R;

public class CouponAdapter$ViewHolder_ViewBinding implements Unbinder {
  private CouponAdapter.ViewHolder target;

  public CouponAdapter$ViewHolder_ViewBinding(CouponAdapter.ViewHolder target, View source) {
    this.target = target;

    target.tvCouponMoney = Utils.findRequiredViewAsType(source, R.id.tvCouponMoney, "field 'tvCouponMoney'", TextView.class);
    target.tvCouponRule = Utils.findRequiredViewAsType(source, R.id.tvCouponRule, "field 'tvCouponRule'", TextView.class);
    target.tvCouponTime = Utils.findRequiredViewAsType(source, R.id.tvCouponTime, "field 'tvCouponTime'", TextView.class);
    target.btnLeft = Utils.findRequiredViewAsType(source, R.id.btnLeft, "field 'btnLeft'", Button.class);
  }

  @Override
  public void unbind() {
    CouponAdapter.ViewHolder target = this.target;
    // Because target is nulled just below, a second unbind throws at this check.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvCouponMoney = null;
    target.tvCouponRule = null;
    target.tvCouponTime = null;
    target.btnLeft = null;
  }
}
