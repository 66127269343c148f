/*
 * Plays a one-shot reward animation and then closes itself. A coin image drops in while spinning
 * as a tween animation, and shortly after it starts the wallet image does a squash-and-stretch. If
 * the intent carries an "amount" extra, the number text view is filled with it, and the close is
 * scheduled when that view reports its animation finished; otherwise the close is scheduled when
 * the coin's translation ends. Closing runs a background thread that sleeps 2.5 s and then posts
 * to a static handler, which finishes the activity through a weak reference.
 */
package com.obrevo.shop.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;

import com.obrevo.shop.R;
import com.obrevo.shop.view.NumberAnimTextView;
import com.obrevo.shop.view.ThreeDRotateAnimation;

import java.lang.ref.WeakReference;

public class AnimActivity extends Activity implements NumberAnimTextView.OnNumberAnimTextViewListener {
    /**
     * mIcon is the falling coin and mWallet is the wallet that bounces; both are bound in
     * initComponent before any animation starts.
     */
    private ImageView mIcon, mWallet;
    private NumberAnimTextView mTVMoneyCount;
    /**
     * Null when no "amount" extra was passed; startCoin's end listener checks this to decide
     * whether it must schedule the close itself.
     */
    private String mAmount;
    /**
     * Static and replaced on every onCreate, so waitAndClose always posts to the handler built for
     * the newest instance.
     */
    private static Handler mHandler;

    /**
     * initComponent must run first because the later steps use its views, and initHandler must run
     * before setAnimation because a finished animation calls waitAndClose, which posts to
     * mHandler.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anim);
        initComponent();
        initAlertAmount();
        initListener();
        initHandler();
        setAnimation();
    }

    private void initHandler() {
        mHandler = new MyHandler(this);
    }

    /**
     * The text is "+", then the amount, then a fixed postfix; without the extra the view is left
     * untouched and the coin animation drives the close instead.
     */
    private void initAlertAmount() {
        mAmount = getIntent().getStringExtra("amount");
        if (mAmount != null) {
            mTVMoneyCount.setPrefixString("+");
            mTVMoneyCount.setNumberString(mAmount);
            mTVMoneyCount.setPostfixString("金叶币");
        }
    }

    private void initListener() {
        mTVMoneyCount.setOnNumberAnimTextViewListener(this);
    }

    private void initComponent() {
        mIcon = findViewById(R.id.coin_iv);
        mWallet = findViewById(R.id.wallet_iv);
        mTVMoneyCount = findViewById(R.id.text);
        Button button = findViewById(R.id.start_btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setAnimation();
            }
        });
    }

    private void setAnimation() {
        startCoin();
        setWallet();
    }

    /**
     * 利用属性动画判断入场动画是否执行的大概时间
     */
    private void setWallet() {
        // A property animator used only as a timer: once its interpolated fraction reaches 0.75 of
        // the one-second run, the wallet animation starts.
        final ValueAnimator valueAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        valueAnimator.setDuration(1000);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // cancel() stops further update callbacks, so startWallet runs once; without it
                // every later frame past 0.75 would start another wallet animation.
                if (animation.getAnimatedFraction() >= 0.75) {
                    //执行钱袋
                    valueAnimator.cancel();
                    startWallet();
                }
            }
        });
        valueAnimator.start();
    }

    private void startWallet() {
        // X and Y scale in opposite directions (X up while Y down, then the reverse) over 600 ms,
        // ending at 1 so the wallet returns to its normal size.
        ObjectAnimator mScaleXAnimator = ObjectAnimator.ofFloat(mWallet, "scaleX", 1f, 1.1f, 0.9f, 1f);
        mScaleXAnimator.setDuration(600);
        ObjectAnimator mScaleYAnimator = ObjectAnimator.ofFloat(mWallet, "scaleY", 1f, 0.75f, 1.25f, 1f);
        mScaleYAnimator.setDuration(600);
        AnimatorSet set = new AnimatorSet();
        set.setInterpolator(new LinearInterpolator());
        set.playTogether(mScaleXAnimator, mScaleYAnimator);
        set.start();
    }

    private void startCoin() {
        Animation coinTransIn = AnimationUtils.loadAnimation(AnimActivity.this, R.anim.anim_top_in);
        ThreeDRotateAnimation rotate3DIn = new ThreeDRotateAnimation();
        rotate3DIn.setRepeatCount(10);
        // true makes the children share the set's interpolator, and the set's 800 ms duration is
        // applied to both the spin and the translation.
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setDuration(800);
        animationSet.addAnimation(rotate3DIn);
        //关键，这里使用的不是属性动画而是补间动画
        animationSet.addAnimation(coinTransIn);
        mIcon.startAnimation(animationSet);

        // The listener sits on the translation, not on the set.
        coinTransIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // With an amount, NumberAnimTextViewFinish schedules the close instead, so only
                // one path closes the activity.
                if (mAmount == null) {
                    waitAndClose();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * The scale_in transition is requested for both the entering and exiting side.
     */
    @Override
    protected void onDestroy() {
        overridePendingTransition(R.anim.scale_in, R.anim.scale_in);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The transition is overridden after the default back handling, and finish() is called
        // again explicitly.
        super.onBackPressed();
        overridePendingTransition(R.anim.scale_in, R.anim.scale_in);
        AnimActivity.this.finish();
    }

    @Override
    public void NumberAnimTextViewStart() {
    }

    /**
     * Called by the number view when its counting animation ends; this is the close path when an
     * amount was shown.
     */
    @Override
    public void NumberAnimTextViewFinish() {
        waitAndClose();
    }

    /**
     * Waits off the main thread so the UI keeps animating, then sends message 0 to the handler,
     * which finishes on the main thread; an interrupt skips the message and the activity stays
     * open.
     */
    private void waitAndClose() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    sleep(2500);
                    mHandler.sendEmptyMessage(0);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * A static class holding only a weak reference, so a message still pending from waitAndClose
     * does not keep a destroyed activity alive.
     */
    public static class MyHandler extends Handler {
        private WeakReference<AnimActivity> animActivityWeakReference;

        public MyHandler(AnimActivity activity) {
            animActivityWeakReference = new WeakReference<AnimActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // get() returns null once the activity has been collected; there is nothing to close then.
            AnimActivity activity = animActivityWeakReference.get();
            if (activity != null) {
                activity.finish();
                activity.overridePendingTransition(R.anim.scale_in, R.anim.scale_in);
            }
        }
    }
}
