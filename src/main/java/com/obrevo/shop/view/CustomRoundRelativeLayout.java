/*
 * A RelativeLayout that clips its own drawing, children and background included, to a rectangle
 * with rounded corners. The background colour comes from the roundBackground attribute, and the
 * mode constants pick which corners get the radius. In draw, checkPathChanged builds or reuses a
 * cached Path, which is rebuilt only when width, height or radius differ from the last build. The
 * canvas is then clipped to that path around the normal drawing. setRoundMode and setCornerRadius
 * only store values, which draw reads later.
 */
package com.obrevo.shop.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.obrevo.shop.R;

public class CustomRoundRelativeLayout extends RelativeLayout {

    public static final int MODE_NONE = 0;
    public static final int MODE_ALL = 1;
    public static final int MODE_LEFT = 2;
    public static final int MODE_TOP = 3;
    public static final int MODE_RIGHT = 4;
    public static final int MODE_BOTTOM = 5;

    /**
     * 默认圆角大小
     */
    private int mRadius = 12;

    /**
     * 裁剪模式
     */
    private int mRoundMode = MODE_ALL;
    /**
     * The cached clip path; only checkPathChanged resets and rebuilds it.
     */
    private Path mPath;
    /**
     * Size and radius of the last path build. All start at 0, so with the default radius of 12 the
     * first draw always builds the path.
     */
    private int mWidth, mHeight, mLastRadius;
    /**
     * 默认背景色
     */
    private int mDefaultBackground = 0xEEEEEEEE;
    private int mBackground;


    public CustomRoundRelativeLayout(Context context) {
        super(context);
        init();
    }

    public CustomRoundRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(attrs);
        init();
    }

    private void initAttrs(AttributeSet attrs) {
        // The TypedArray must be recycled after reading, which happens right after the colour is
        // taken.
        TypedArray array = getContext().obtainStyledAttributes(attrs,
                R.styleable.CustomRoundRelativeLayout);
        // mDefaultBackground applies when the attribute is absent.
        mBackground = array.getColor(R.styleable.CustomRoundRelativeLayout_roundBackground,
                mDefaultBackground);
        array.recycle();

    }

    private void init() {
        /*
         * 设置背景色
         */
        setBackgroundDrawable(new ColorDrawable(mBackground));

        mPath = new Path();
        //当Path调用addRect()等方法后，造成了有重叠的图形产生，这时候就应该考虑通过setFillType()设置其填充规则
        mPath.setFillType(Path.FillType.EVEN_ODD);
        // Only stores the radius; the path itself is built in draw, once the view has a size.
        setCornerRadius(mRadius);
    }

    public void setRoundMode(int mode) {
        this.mRoundMode = mode;
    }

    public void setCornerRadius(int radius) {
        this.mRadius = radius;
    }

    private void checkPathChanged() {
        // The width, height or radius differ from the last build, so the path is out of date;
        // matching values keep the cached path.
        if (getWidth() != mWidth || getHeight() != mHeight || mLastRadius != mRadius) {
            mWidth = getWidth();
            mHeight = getHeight();
            mLastRadius = mRadius;
            mPath.reset();
            switch (mRoundMode) {
                case MODE_ALL:
                    mPath.addRoundRect(new RectF(0, 0, mWidth, mHeight), mRadius, mRadius,
                            Path.Direction.CW);
                    break;
                case MODE_LEFT:
                    // The radii array holds eight values as x/y pairs for top-left, top-right,
                    // bottom-right and bottom-left. With radius 12, LEFT gives
                    // {12,12,0,0,0,0,12,12}, rounding only the two left corners.
                    mPath.addRoundRect(new RectF(0, 0, mWidth, mHeight), new float[] { mRadius,
                            mRadius, 0, 0, 0, 0, mRadius, mRadius }, Path.Direction.CW);
                    break;
                case MODE_TOP:
                    mPath.addRoundRect(new RectF(0, 0, mWidth, mHeight), new float[] { mRadius,
                            mRadius, mRadius, mRadius, 0, 0, 0, 0 }, Path.Direction.CW);
                    break;
                case MODE_RIGHT:
                    mPath.addRoundRect(new RectF(0, 0, mWidth, mHeight), new float[] { 0, 0, mRadius,
                            mRadius, mRadius, mRadius, 0, 0 }, Path.Direction.CW);
                    break;
                case MODE_BOTTOM:
                    mPath.addRoundRect(new RectF(0, 0, mWidth, mHeight), new float[] { 0, 0, 0, 0,
                            mRadius, mRadius, mRadius, mRadius }, Path.Direction.CW);
                    break;
                // The path is left empty after the reset, but draw never clips in MODE_NONE, so
                // that empty path is not used.
                case MODE_NONE:
                default:
                    break;

            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (mRoundMode != MODE_NONE) {
            // The canvas state is saved before clipping, so restoreToCount removes the clip for
            // whatever draws after this view.
            int count = canvas.save();
            checkPathChanged();
            // Adds anti-alias and bitmap filtering flags, and clears none, for the paints used
            // while this view draws.
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
                    | Paint.FILTER_BITMAP_FLAG));
            canvas.clipPath(mPath);
            // Drawing inside the clip means the background and all children are cut to the rounded
            // shape.
            super.draw(canvas);
            //恢复画布
            canvas.restoreToCount(count);
        } else {
            super.draw(canvas);
        }
    }
}
