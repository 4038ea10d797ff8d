/*
 * Supplies a fixed three-page image sequence for a ViewPager, building one center-cropped image
 * view per page from the DRAWABLES table.
 */
package com.ixsario.khbu.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewpager.widget.PagerAdapter;

import com.ixsario.khbu.R;

public class GuidePagerAdapter extends PagerAdapter {
    private final static int[] DRAWABLES = new int[]{R.mipmap.wl_1, R.mipmap.wl_2, R.mipmap.wl_3 };

    @Override
    public int getCount() {
        return DRAWABLES.length;
    }

    @Override
    public boolean isViewFromObject(View view,  Object object) {
        // instantiateItem returns the image view itself as the page key, so an identity check
        // matches a page to its view.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup viewContainer, int position) {
        AppCompatImageView imageView = new AppCompatImageView(viewContainer.getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageResource(DRAWABLES[position]);
        viewContainer.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup viewContainer, int position, Object object) {
        // The key is that same image view, so removing it undoes the addView made when the page
        // was created.
        viewContainer.removeView((View)object);
    }
}
