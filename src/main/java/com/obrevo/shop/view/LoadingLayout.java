/*
 * Builds its loading and error views in init but adds them as children only later, after the XML
 * children are inflated or on the first setStatus, so they come last in the FrameLayout and draw
 * over the content. mStatus is the shared state: setStatus stores it, and applyStatus turns it
 * into the visibility of the two overlays. The error view's click handler reads the listener field
 * at tap time, so the listener can be set before or after the status.
 */
package com.obrevo.shop.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Wraps the content declared inside it and covers it with a loading or error state chosen by
 * setStatus (0 shows the content). The states are opaque views laid over the content, so the
 * content children keep their own visibility. Tapping the error state calls the reload listener.
 */
public class LoadingLayout extends FrameLayout {

    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_ERROR = 2;
    public static final int STATUS_LOADING = 4;

    public interface OnReloadListener {
        void onReload(View v);
    }

    /**
     * A white, clickable frame with a centered ProgressBar. It is not a child of this layout until
     * addStateViews runs.
     */
    private View mLoadingView;
    private TextView mErrorView;
    private OnReloadListener mOnReloadListener;
    /**
     * Starts at success, so a layout that never gets setStatus shows its content once the overlays
     * are added.
     */
    private int mStatus = STATUS_SUCCESS;

    public LoadingLayout(Context context) {
        super(context);
        init(context);
    }

    public LoadingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LoadingLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        FrameLayout loading = new FrameLayout(context);
        loading.setBackgroundColor(Color.WHITE);
        // Being clickable, the cover takes the taps itself, so they do not reach the content
        // beneath it.
        loading.setClickable(true);
        loading.addView(new ProgressBar(context),
                new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mLoadingView = loading;
        mErrorView = createTextView(context, "加载失败，点击重试");
        mErrorView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap before any listener is set does nothing.
                if (mOnReloadListener != null) {
                    mOnReloadListener.onReload(v);
                }
            }
        });
    }

    private TextView createTextView(Context context, String text) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(Color.GRAY);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setGravity(Gravity.CENTER);
        textView.setBackgroundColor(Color.WHITE);
        textView.setClickable(true);
        return textView;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Adding the overlays here, after the XML children exist, puts them last, so they draw on
        // top of the content.
        addStateViews();
    }

    private void addStateViews() {
        // Both overlays are always added together, so the loading view's parent stands for both.
        // Repeated calls from onFinishInflate and setStatus therefore add them only once.
        if (mLoadingView.getParent() != null) {
            return;
        }
        addView(mLoadingView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mErrorView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        applyStatus();
    }

    /**
     * 0 content, 2 error, 4 loading.
     */
    public void setStatus(int status) {
        mStatus = status;
        // For a layout built in code, onFinishInflate never runs, so the first setStatus is what
        // adds the overlays.
        addStateViews();
        // On the first add, addStateViews has already applied the status. This call covers every
        // later setStatus, where addStateViews returns early.
        applyStatus();
    }

    public void setOnReloadListener(OnReloadListener onReloadListener) {
        mOnReloadListener = onReloadListener;
    }

    private void applyStatus() {
        // Any status other than 2 or 4 hides both overlays. For example, setStatus(1) shows the
        // content just like 0, and setStatus(4) makes loading VISIBLE and error GONE.
        mLoadingView.setVisibility(mStatus == STATUS_LOADING ? VISIBLE : GONE);
        mErrorView.setVisibility(mStatus == STATUS_ERROR ? VISIBLE : GONE);
    }
}
