/*
 * Stand-in for the Matisse image picker library (com.zhihu.matisse, used here as the app's fork;
 * no registry serves it): only the members the app calls.
 */
package com.zhihu.matisse.internal.ui.adapter;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zhihu.matisse.internal.entity.Item;
import com.zhihu.matisse.internal.entity.SelectionSpec;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** One full-screen page per item, showing its edited copy once it has one. */
public class PreviewPagerAdapter extends PagerAdapter {

    private final ArrayList<Item> mItems = new ArrayList<>();
    private final View.OnClickListener mOnTap;

    public PreviewPagerAdapter(View.OnClickListener onTap) {
        mOnTap = onTap;
    }

    public void addAll(List<Item> items) {
        mItems.addAll(items);
    }

    public Item getMediaItem(int position) {
        return mItems.get(position);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ImageView view = new ImageView(container.getContext());
        view.setOnClickListener(mOnTap);
        Item item = mItems.get(position);
        Uri uri = item.getEditedPath() == null ? item.getContentUri() : Uri.fromFile(new File(item.getEditedPath()));
        DisplayMetrics metrics = container.getResources().getDisplayMetrics();
        SelectionSpec.getInstance().imageEngine.loadImage(container.getContext(),
                metrics.widthPixels, metrics.heightPixels, view, uri);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    /** Pages are rebuilt on every change, so an edited image shows at once. */
    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }
}
