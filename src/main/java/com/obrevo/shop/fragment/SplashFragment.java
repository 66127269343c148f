/*
 * Shows a splash layout whose background frame, when tapped, plays a one-time 700 ms fade-and-grow
 * animation and then tells a registered listener to dismiss the splash. onCreateView inflates the
 * layout, looks up its views and attaches the tap handler. The flag mIsFirstCancel lets only the
 * first tap start the animation. The listener is read only when the animation ends or is
 * cancelled, so it must be set before then.
 */
package com.obrevo.shop.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obrevo.shop.R;

public class SplashFragment extends Fragment {
    private View mView;

    private ImageView mIVBackground;
    private FrameLayout mFLBackground;
    private ObjectAnimator mAnimator;

    /**
     * Starts true and is cleared by the first tap, so later taps cannot restart or stack the
     * animation.
     */
    private boolean mIsFirstCancel = true;
    public OnSplashListener mOnSplashListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        init(inflater, container);
        return mView;
    }

    /**
     * Order matters: views can only be found after the root is inflated, and the click listener
     * needs the background frame already found.
     */
    private void init(LayoutInflater inflater, ViewGroup container) {
        initRootView(inflater, container); //布局文件初始化
        initView(); // view对象初始化
        initListener(); // 监听器初始化
    }

    private void initRootView(LayoutInflater inflater, ViewGroup container) {
        mView = inflater.inflate(R.layout.fragment_splash, container, false);
    }

    private void initView() {
        mIVBackground = mView.findViewById(R.id.frag_splash_iv_image);
        mFLBackground = mView.findViewById(R.id.frag_splash_fl_background);
    }

    private void initListener() {
        // A tap on the splash ends it.
        mFLBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                splashEndAnimation();
            }
        });
    }

    @SuppressLint("ObjectAnimatorBinding")
    private void splashEndAnimation() {
        if (!mIsFirstCancel) { // 结束动画只执行一次
            return;
        }
        mIsFirstCancel = false;
        // The animated value runs from 0 to 0.5; the update listener below, not the target object,
        // applies it to the background frame.
        mAnimator = ObjectAnimator.ofFloat(this, "scale", 0.0f, 0.5f).setDuration(700);
        mAnimator.start();
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();

                // Maps the value so the frame fades out while growing, e.g. value 0.25 gives alpha
                // 0.5 and scale 1.25, and value 0.5 gives alpha 0 and scale 1.5.
                mFLBackground.setAlpha(1 - 2 * value);
                mFLBackground.setScaleX(1 + value);
                mFLBackground.setScaleY(1 + value);
            }
        });
        mAnimator.addListener(new ObjectAnimator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // No listener may be registered; then the animation simply finishes without
                // notifying anyone.
                if (mOnSplashListener != null) {
                    mOnSplashListener.splashDismiss();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if (mOnSplashListener != null) {
                    mOnSplashListener.splashDismiss();
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

    }

    /**
     * Must be called before the end animation finishes, or that dismissal is not reported.
     */
    public void setSplashListener(OnSplashListener onSplashListener) {
        this.mOnSplashListener = onSplashListener;
    }

    public interface OnSplashListener {
        void splashDismiss();
    }
}
