/*
 * Stand-in for the youth Banner 1.4.x library (com.youth.banner, not served by any registry):
 * only the members this app calls, built on the support library's ViewPager.
 */
package com.youth.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An image carousel: a ViewPager with one ImageView page per image. Usage: setImageLoader,
 * setImages, optionally setBannerAnimation, then start(); setOnBannerListener may come before or
 * after start().
 * <ul>
 * <li>start() builds the pages (each view from ImageLoader.createImageView, filled by
 * ImageLoader.displayImage) and shows the first one; calling it again rebuilds the pages from
 * the current image list.</li>
 * <li>A tap on a page calls OnBannerListener.OnBannerClick with the page's index in the image
 * list.</li>
 * <li>With two or more images the banner moves to the next page every 3 s (after the last it
 * goes back to the first) while it is attached to a window and not being touched.</li>
 * </ul>
 */
public class Banner extends FrameLayout {

    private static final String TAG = "Banner";

    /** Time each page stays before the banner moves on. */
    private static final long DELAY_MS = 3000L;

    private final ViewPager mPager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mAdvance = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = mPager.getAdapter();
            int count = adapter == null ? 0 : adapter.getCount();
            if (count > 1) {
                mPager.setCurrentItem((mPager.getCurrentItem() + 1) % count, true);
            }
            scheduleAdvance();
        }
    };

    private ImageLoader mImageLoader;
    private List<Object> mImages = Collections.emptyList();
    private OnBannerListener mListener;
    private boolean mStarted;
    private boolean mAttached;
    private boolean mTouching;

    public Banner(Context context) {
        this(context, null);
    }

    public Banner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Banner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPager = new ViewPager(context);
        mPager.setId(View.generateViewId());
        addView(mPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** The loader that makes and fills the page views; needed before start(). */
    public Banner setImageLoader(ImageLoader imageLoader) {
        mImageLoader = imageLoader;
        return this;
    }

    /** The images (paths, URLs, resources: whatever the ImageLoader understands), in page order. */
    public Banner setImages(List<?> images) {
        mImages = images == null ? Collections.emptyList() : new ArrayList<Object>(images);
        return this;
    }

    /**
     * Page animation: a ViewPager.PageTransformer class with a public no-argument constructor,
     * e.g. Transformer.Accordion. A class that cannot be instantiated is logged and ignored.
     */
    public Banner setBannerAnimation(Class<? extends ViewPager.PageTransformer> transformer) {
        ViewPager.PageTransformer instance = null;
        if (transformer != null) {
            try {
                instance = transformer.newInstance();
            } catch (Exception e) {
                Log.w(TAG, "cannot create page transformer " + transformer.getName(), e);
                return this;
            }
        }
        mPager.setPageTransformer(true, instance);
        return this;
    }

    /** Tap listener for the pages; replaces any earlier one (null removes it). */
    public Banner setOnBannerListener(OnBannerListener listener) {
        mListener = listener;
        return this;
    }

    /**
     * Builds one page per image, shows the first and starts the 3 s auto-advance.
     *
     * @throws IllegalStateException if there are images but no ImageLoader was set
     */
    public Banner start() {
        if (!mImages.isEmpty() && mImageLoader == null) {
            throw new IllegalStateException("Banner.start(): call setImageLoader first");
        }
        Context context = getContext();
        List<View> pages = new ArrayList<>(mImages.size());
        for (int i = 0; i < mImages.size(); i++) {
            final int position = i;
            ImageView page = mImageLoader.createImageView(context);
            page.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    OnBannerListener listener = mListener;
                    if (listener != null) {
                        listener.OnBannerClick(position);
                    }
                }
            });
            mImageLoader.displayImage(context, mImages.get(i), page);
            pages.add(page);
        }
        mPager.setAdapter(new PageAdapter(pages));
        mPager.setCurrentItem(0, false);
        mStarted = true;
        scheduleAdvance();
        return this;
    }

    /** Holds the auto-advance while a finger is on the banner, so it does not fight a swipe. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTouching = true;
                scheduleAdvance();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTouching = false;
                scheduleAdvance();
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAttached = true;
        scheduleAdvance();
    }

    @Override
    protected void onDetachedFromWindow() {
        mAttached = false;
        mHandler.removeCallbacks(mAdvance);
        super.onDetachedFromWindow();
    }

    /** (Re)arms the timer for the next page, or disarms it when the banner should not move. */
    private void scheduleAdvance() {
        mHandler.removeCallbacks(mAdvance);
        PagerAdapter adapter = mPager.getAdapter();
        if (mStarted && mAttached && !mTouching && adapter != null && adapter.getCount() > 1) {
            mHandler.postDelayed(mAdvance, DELAY_MS);
        }
    }

    /** Serves a fixed list of page views (a new adapter is set on every start()). */
    private static final class PageAdapter extends PagerAdapter {

        private final List<View> mPages;

        PageAdapter(List<View> pages) {
            mPages = pages;
        }

        @Override
        public int getCount() {
            return mPages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = mPages.get(position);
            if (page.getParent() instanceof ViewGroup) {
                ((ViewGroup) page.getParent()).removeView(page);
            }
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
