/*
 * Supplies the pager with one fragment per media item from a private copy of the list given at
 * construction. A video fragment is used when the item has a video URL. Otherwise a plain image
 * fragment is used, unless a global toolbar is configured or the item has a description, in which
 * case the toolbar fragment is used. Each fragment also gets its index and the total count.
 */
package com.zalrevio.plugin.imagebrowser;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.zalrevio.core.L;

import java.util.ArrayList;
import java.util.List;

/**
 * [图片浏览Adapter]
 */
public class ImageFragmentPagerAdapter extends FragmentPagerAdapter {
    private static final String TAG = "ImagePagerAdapter";
    private List<MImageBrowser.MediaObj> mMediaObjs = new ArrayList<>();

    public ImageFragmentPagerAdapter(FragmentManager fm,
        List<MImageBrowser.MediaObj> mediaObjs) {
        super(fm);
        // Copies the elements, so later changes to the caller's list do not change the page count.
        this.mMediaObjs.addAll(mediaObjs);
    }

    @Override public Fragment getItem(int position) {
        MImageBrowser.MediaObj mediaObj = mMediaObjs.get(position);
        L.i(TAG, "getItem: mediaObj.head=" + mediaObj.isShowHeadProgress());
        // Example: an item with an empty video URL, no description and no toolbar params gets an
        // ImageFragment; the same item with a description gets a ToolbarImageFragment.
        if (TextUtils.isEmpty(mediaObj.getVideoUrl())) {
            if (GlobalImageBrowserParams.getInstance().getToolbarParams() == null
                && TextUtils.isEmpty(mediaObj.getDescription())) {
                return ImageFragment.create(mediaObj, position, mMediaObjs.size());
            }
            L.i(TAG,
                "getItem() called with: ToolbarImageFragment = [" + position + "]");
            return ToolbarImageFragment
                .create(mediaObj, position, mMediaObjs.size());
        }
        return VideoFragment.create(mediaObj, position, mMediaObjs.size());
    }

    @Override public int getCount() {
        return mMediaObjs.size();
    }

    @Override public void destroyItem(ViewGroup container, int position, Object object) {
        L.i(TAG, "destroyItem: ");
        super.destroyItem(container, position, object);
    }

    /**
     * Reporting POSITION_NONE means no existing page keeps its position whenever the data set is
     * reported as changed.
     */
    @Override public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
