/*
 * Full-screen activity that pages through media items. initData reads the items from the launching
 * intent, either plain URL strings when the intent is flagged as coming from an outside browser or
 * a parcelled MediaObj list. It then configures the shared ImageLoader with a disk cache and
 * clamps the start index. initView then builds the pager on those items. Page selections are
 * passed to listener fragments, which are held weakly. Fragment errors are rebroadcast locally
 * under MImageBrowser.ERROR_ACTION. onNewIntent finds an already created video fragment by its
 * video URL and updates its head state with a download path.
 */
package com.zalrevio.plugin.imagebrowser;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.zalrevio.core.L;
import com.zalrevio.core.util.ResourceUtils;
import com.zalrevio.core.util.StorageUtils;
import com.zalrevio.plugin.imagebrowser.MImageBrowser.MediaObj;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ImagePagerActivity extends FragmentActivity
    implements BaseLoadImageFragment.OnFragmentInteractionListener {
    protected static final String TAG = "ImagePagerActivity";
    private static final String STATE_POSITION = "STATE_POSITION";
    private HackyViewPager viewPager;
    private int selectIndex = 0;
    private ImageFragmentPagerAdapter mImageFragmentPagerAdapter;
    private ArrayList<MediaObj> mediaObjList;
    private TranslateAnimation mHiddenAction;
    private TranslateAnimation mShowAction;
    /**
     * Holds listeners by WeakReference, so registration alone does not keep a fragment alive;
     * WeakReference uses identity equality, so registering the same listener twice adds two
     * entries.
     */
    private Set<WeakReference<OnActivityInteractionListener>> mOnActivityInteractionListeners = new HashSet<>();

    /**
     * True only when the intent flags it; the items are then built from bare URLs, with no video
     * URL or description.
     */
    private boolean isFromOutsideBrowser = false;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(ResourceUtils.layout(ImagePagerActivity.this, "activity_image_pager"));

        // Must run before initView, because the adapter is built from mediaObjList, which initData
        // fills.
        initData();
        if (savedInstanceState != null) {
            // Read before initView, which shows the page at selectIndex.
            selectIndex = savedInstanceState.getInt(STATE_POSITION);
        }
        initView();

    }

    private void initData() {

        Bundle bundle = getIntent().getExtras();

        // getExtras returns null when the intent has no extras at all, so the launcher must always
        // pass at least the media list.
        isFromOutsideBrowser = bundle.getBoolean("isFromOutsideBrowser", false);
        if (isFromOutsideBrowser) {
            ArrayList<String> picList =
                bundle.getStringArrayList("picList");
            mediaObjList = new ArrayList<>();
            for (String url : picList) {
                MediaObj mediaObj = new MediaObj(url);
                mediaObjList.add(mediaObj);
            }

        }
        else {
            mediaObjList = bundle.getParcelableArrayList("mediaObjList");
        }

        String customCachePath = bundle.getString("customCacheDir", "");
        initImageLoader(ImagePagerActivity.this, ImageLoader.getInstance(), customCachePath);

        // Clamps the start index: negatives become 0, and indices at or past the last item wrap
        // modulo the size. Example with 3 items: 1 stays 1, 2 gives 2 % 3 = 2, 5 gives 5 % 3 = 2.
        this.selectIndex = bundle.getInt("selectIndex", 0);

        if (this.selectIndex < 0) this.selectIndex = 0;
        else if (this.selectIndex + 1 >= mediaObjList.size()) {
            this.selectIndex = this.selectIndex % mediaObjList.size();
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        L.d(TAG, "onDestroy()");
        // Frees decoded bitmaps held in memory by the shared loader when the browser closes; files
        // in the disk cache are left in place.
        ImageLoader.getInstance().clearMemoryCache();
    }

    private void initView() {
        viewPager = findViewById(ResourceUtils.id(ImagePagerActivity.this,
            "view_pager"));
        mImageFragmentPagerAdapter = new ImageFragmentPagerAdapter(getSupportFragmentManager(),
            mediaObjList);
        viewPager.setAdapter(mImageFragmentPagerAdapter);
        // Page selections by swipe or by setCurrentItem are forwarded to every live registered
        // fragment.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override public void onPageSelected(int position) {
                L.i(TAG, "onPageSelected: " + position);
                notifyPageSelected(position);
            }

            @Override public void onPageScrollStateChanged(int state) {

            }
        });
        // Uses the index from the intent, or the index restored from saved state when there is
        // one.
        viewPager.setCurrentItem(selectIndex);

        // Hide slides the view up by its own height (Y from 0 to -1 of itself); show reverses
        // that, and both take 300 ms.
        mHiddenAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, -1.0f);
        mHiddenAction.setDuration(300);
        mShowAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1f,
            Animation.RELATIVE_TO_SELF, 0.0f);
        mShowAction.setDuration(300);
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        // Stores the current page under STATE_POSITION, which onCreate reads back after initData
        // and before initView.
        outState.putInt(STATE_POSITION, viewPager.getCurrentItem());
    }

    /**
     * Re-initialises the process-wide loader on each launch; the cache goes in customCachePath
     * when it is non-empty, otherwise in the app's images directory. LIFO order loads the most
     * recently requested images first.
     */
    public void initImageLoader(Context context, ImageLoader loader,
        String customCachePath) {

        String dir;

        if (TextUtils.isEmpty(customCachePath)) {

            dir = StorageUtils.getAvaliableImagesDir(getApplicationContext());
        }
        else {
            dir = customCachePath;
        }

        ImageLoaderConfiguration config =
            new ImageLoaderConfiguration.Builder(context).threadPriority(Thread.NORM_PRIORITY)
                .discCacheFileNameGenerator(new Md5FileNameGenerator()).tasksProcessingOrder(
                QueueProcessingType.LIFO).discCache(new UnlimitedDiskCache(new File(
                dir), null, new CustomFileName())).writeDebugLogs()
                .build();

        loader.init(config);

    }

    @Override public void onStart() {
        super.onStart();
    }

    @Override public void onStop() {
        super.onStop();
    }

    /**
     * Matches videoPath against each item's video URL; when nothing matches, targetIndex ends
     * equal to the size and nothing is updated.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String videoPath = intent.getStringExtra("videoPath");
        String downloadPath = intent.getStringExtra("downloadPath");
        L.i(TAG, "onNewIntent: " + videoPath);

        //指定更新某个视频的状态
        int targetIndex = 0;
        for (; targetIndex < mediaObjList.size(); targetIndex++) {
            if (videoPath.equals(mediaObjList.get(targetIndex).getVideoUrl())) {
                break;
            }
        }
        if (targetIndex < mediaObjList.size()) {
            // The tag is the one FragmentPagerAdapter gives the fragments it adds: pager view id
            // plus item id. A page that has not yet been created yields null, which fails the
            // instanceof test.
            Fragment oldFragment =
                getSupportFragmentManager().findFragmentByTag("android:switcher:" + +viewPager.getId() + ":" + mImageFragmentPagerAdapter
                    .getItemId(targetIndex));
            if (oldFragment instanceof VideoFragment) {
                ((VideoFragment) oldFragment).updateHeadState(false, downloadPath);
            }
        }
    }

    @Override public void register(OnActivityInteractionListener o) {
        mOnActivityInteractionListeners.add(new WeakReference<OnActivityInteractionListener>(o));
    }

    @Override public void unregister(OnActivityInteractionListener o) {
        for (Iterator<WeakReference<OnActivityInteractionListener>> iterator = mOnActivityInteractionListeners.iterator();
            iterator.hasNext(); ) {
            WeakReference<OnActivityInteractionListener> reference = iterator.next();
            // Compares by identity and removes only the first matching entry; entries whose
            // referent was cleared are left in the set.
            if (reference.get() == o) {
                iterator.remove();
                break;
            }
        }
    }

    @Override public void onError(int errorCode, String errorMsg) {
        sendErrorReceiver(errorCode, errorMsg);
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get it;
     * MImageBrowser's receiver turns it into an ON_ERROR callback.
     */
    private void sendErrorReceiver(int errorCode, String errorMsg) {
        Intent i = new Intent();
        i.putExtra("errorCode", errorCode);
        i.putExtra("errorMsg", errorMsg);
        i.setAction(MImageBrowser.ERROR_ACTION);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
    }

    private void notifyPageSelected(int position) {
        // Skips references that have been cleared but does not remove them from the set.
        for (WeakReference<OnActivityInteractionListener> weakReference : mOnActivityInteractionListeners) {
            OnActivityInteractionListener onActivityInteractionListener = weakReference.get();
            if (onActivityInteractionListener != null) {
                onActivityInteractionListener.onPageSelected(position);
            }
        }
    }

    public interface OnActivityInteractionListener {
        void onPageSelected(int position);
    }

    /**
     * Names each cached file by the decimal String.hashCode of its URL, which can carry a leading
     * minus sign.
     */
    private class CustomFileName implements FileNameGenerator {

        @Override public String generate(String imageUrl) {

            return String.valueOf(imageUrl.hashCode());
        }

    }

}
