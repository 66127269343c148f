/*
 * Tab widget that inflates an icon, a title and a red-dot badge into itself and switches them
 * between selected and unselected colors and images. The colors, images and title come from XML
 * attributes or built-in defaults. Construction reads the attributes before building the layout,
 * so the views start in the unselected look with the badge hidden. A click toggles selection, and
 * selecting also plays a short scale animation on the icon.
 */
package com.obrevo.shop.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrevo.shop.R;

/**
 * 自定义TabView
 * 1.tab图标
 * 2.tab图标下面的文字
 *
 * 使用：
 * 1.在布局中引入使用
 * 2.自定义属性
 */
public class TabView extends LinearLayout implements View.OnClickListener {

    // Views
    private TextView mTVTitle;
    private ImageView mIVIcon;
    private ImageView mIVRedPoint;

    // Attrs
    private int mTabSelectedColor = R.color.appTheme;
    /**
     * These fields hold resource ids, not resolved values, and serve as defaults when the matching
     * attribute is missing; the colors are resolved through getResources on each state change.
     */
    private int mTabSelectedImage = R.mipmap.home_selected;
    private int mTabUnSelectedColor = R.color.color_b1b1b1;
    private int mTabUnSelectedImage = R.mipmap.home_unselected;
    private String mTabText = "首页";

    /**
     * Starts false, which matches the unselected look that initTabLayout applies.
     */
    private boolean mIsSelected;

    public TabView(Context context) {
        super(context);
        init(context, null);
    }


    public TabView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }


    public TabView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }


    private void init(Context context, @Nullable AttributeSet attrs) {
        initAttrs(context, attrs);

        // Must run after initAttrs, because it applies the text, color and image that initAttrs
        // stored.
        initTabLayout(context);
    }

    /**
     * 初始化属性
     */
    private void initAttrs(Context context, @Nullable AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TabView);

        mTabSelectedColor = typedArray.getResourceId(R.styleable.TabView_tabSelectedColor, mTabSelectedColor);
        mTabUnSelectedColor = typedArray.getResourceId(R.styleable.TabView_tabUnSelectedColor, mTabUnSelectedColor);
        mTabSelectedImage = typedArray.getResourceId(R.styleable.TabView_tabSelectedImage, mTabSelectedImage);
        mTabUnSelectedImage = typedArray.getResourceId(R.styleable.TabView_tabUnSelectedImage, mTabUnSelectedImage);
        String tabText = typedArray.getString(R.styleable.TabView_tabText);
        // The title keeps its default only when the attribute is unset; an empty string given in
        // XML still replaces it.
        if (tabText != null) {
            mTabText = tabText;
        }

        typedArray.recycle();
    }


    /**
     * 初始化布局
     */
    private void initTabLayout(Context context) {
        // Inflating with this as root attaches the layout and returns this TabView, so the click
        // listener and the findViewById calls act on the tab itself.
        View view = LayoutInflater.from(context).inflate(R.layout.tab_view_layout, this);
        view.setOnClickListener(this);

        mTVTitle = view.findViewById(R.id.tab_view_layout_tv_title);
        mIVIcon = view.findViewById(R.id.tab_view_layout_iv_image);
        // 红点
        mIVRedPoint = view.findViewById(R.id.tab_view_layout_iv_red_point);

        mTVTitle.setText(mTabText);
        mTVTitle.setTextColor(getResources().getColor(mTabUnSelectedColor));
        mIVIcon.setImageResource(mTabUnSelectedImage);

        // INVISIBLE rather than GONE keeps the badge's space in the layout, so showing it later
        // does not shift the icon or the title.
        mIVRedPoint.setVisibility(INVISIBLE);
    }


    /**
     * 判断是否被选中
     */
    public boolean isTabSelected() {
        return mIsSelected;
    }


    /**
     * 设置选中或取消选中，并改变UI
     */
    public void setTabSelected(boolean selected) {
        // Only this tab changes; any other tab's state is left alone, and passing true again
        // replays the animation.
        this.mIsSelected = selected;

        if(mIsSelected) {
            mTVTitle.setTextColor(getResources().getColor(mTabSelectedColor));
            mIVIcon.setImageResource(mTabSelectedImage);

            // 点击动画
            showAnimation();
        } else {
            mTVTitle.setTextColor(getResources().getColor(mTabUnSelectedColor));
            mIVIcon.setImageResource(mTabUnSelectedImage);
        }
    }


    /**
     * 显示红点
     * 1.只显示小红点，并不能添加文字
     */
    public void showRedPoint() {
        mIVRedPoint.setVisibility(VISIBLE);
    }


    /**
     * 隐藏小红点
     */
    public void hideRedPoint() {
        mIVRedPoint.setVisibility(INVISIBLE);
    }


    /**
     * 点击响应时
     * 将TabView选中或取消选中（改变UI）
     */
    @Override
    public void onClick(View v) {
        // Toggles on every click, so two clicks end unselected, with the animation played once.
        if(isTabSelected()) {
            setTabSelected(false);
        } else {
            setTabSelected(true);
        }
    }


    /**
     * 动画
     */
    private void showAnimation() {
        // X轴
        ObjectAnimator objectAnimatorX = ObjectAnimator.ofFloat(mIVIcon, "scaleX", 1f, 1.2f,1f);
        // Y轴
        ObjectAnimator objectAnimatorY = ObjectAnimator.ofFloat(mIVIcon, "scaleY", 1f, 1.2f,1f);

        // Both axes scale 1 to 1.2 and back together over 500 ms, and the bounce interpolator
        // shapes the overall progress.
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(objectAnimatorX, objectAnimatorY);
        animatorSet.setDuration(500);
        animatorSet.setInterpolator(new BounceInterpolator());
        animatorSet.start();
    }

}
