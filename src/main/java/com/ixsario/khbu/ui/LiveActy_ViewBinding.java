/*
 * Binds LiveActy's three annotated view fields by id from a root view, which is the window's decor
 * view by default, failing if a view is missing or has the wrong type. unbind nulls those fields
 * and throws on a second call.
 */
package com.ixsario.khbu.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixsario.khbu.R;

public class LiveActy_ViewBinding implements Unbinder {
  private LiveActy target;

  public LiveActy_ViewBinding(LiveActy target) {
    this(target, target.getWindow().getDecorView());
  }

  public LiveActy_ViewBinding(LiveActy target, View source) {
    this.target = target;

    target.ivUserIcon = Utils.findRequiredViewAsType(source, R.id.ivUserIcon, "field 'ivUserIcon'", ImageView.class);
    target.tvUserName = Utils.findRequiredViewAsType(source, R.id.tvUserName, "field 'tvUserName'", TextView.class);
    target.tvPopularity = Utils.findRequiredViewAsType(source, R.id.tvPopularity, "field 'tvPopularity'", TextView.class);
  }

  @Override
  public void unbind() {
    LiveActy target = this.target;
    // The first unbind clears target, so any later call fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivUserIcon = null;
    target.tvUserName = null;
    target.tvPopularity = null;
  }
}
