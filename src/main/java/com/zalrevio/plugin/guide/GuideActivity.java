/*
 * Shows a full-screen, swipeable guide whose page images are named by the string array
 * "guide_img_ids", with one indicator dot per page. onCreate injects views and resource ids, reads
 * that array, builds the dots and attaches the adapter and a page listener. The listener keeps the
 * dot states and the button in step with the current page. Each dot is a StateListDrawable keyed
 * on the enabled state, so enabling one dot and disabling the rest marks the current page.
 */
package com.zalrevio.plugin.guide;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalrevio.annotation.BindLayout;
import com.zalrevio.annotation.BindRes;
import com.zalrevio.annotation.BindView;
import com.zalrevio.annotation.ResType;
import com.zalrevio.bindview.ViewInjector;
import com.zalrevio.core.base.CoreEvent;
import com.zalrevio.core.utils.ResFinder;

@BindLayout("activity_guide")
public final class GuideActivity extends FragmentActivity {
	@BindView("view_pager")
	ViewPager mViewPager;
	@BindView("indicator")
	LinearLayout mIndicator;
	@BindView("taste")
	ImageView mTaste;
	@BindRes(returnId = true, type = ResType.drawable, value = "guide_dot_select")
	int dotSelResId;
	@BindRes(returnId = true, type = ResType.color, value = "guide_dot_select_color")
	int dotSelColorResId;
	@BindRes(returnId = true, type = ResType.drawable, value = "guide_dot_normal")
	int dotNorResId;
	@BindRes(returnId = true, type = ResType.color, value = "guide_dot_normal_color")
	int dotNorColorResId;
	@BindRes(type = ResType.string, value = "guide_dot_show")
	String dotShow;
	/**
	 * The adapter reads imgIdNames, so it works only once onCreate has assigned the array. Each
	 * page view is made on demand, serves as its own key object and is removed on destroy.
	 */
	private PagerAdapter mPagerAdapter = new PagerAdapter() {
		@Override
		public int getCount() {
			return imgIdNames.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = new ImageView(GuideActivity.this);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setImageResource(ResFinder.drawableId(GuideActivity.this, imgIdNames[position]));
			container.addView(imageView);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	};
	private String[] imgIdNames;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Passing 0 for both animations turns off the transition for this activity.
		overridePendingTransition(0, 0);
		ViewInjector.inject(this);
		Resources resources = getResources();
		imgIdNames = resources.getStringArray(ResFinder.arrayId(this, "guide_img_ids"));
		// Dots are shown only when the string is exactly "1". INVISIBLE, unlike GONE, keeps their
		// space in the layout.
		mIndicator.setVisibility("1".equals(dotShow) ? View.VISIBLE : View.INVISIBLE);
		for (int i = 0; i < imgIdNames.length; i++) {
			ImageView dot = new ImageView(this);
			dot.setImageDrawable(generateDotDrawable());
			// Only the first dot starts enabled, matching the pager's starting page 0.
			dot.setEnabled(i == 0);
			mIndicator.addView(dot, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int index) {
				for (int i = 0; i < mIndicator.getChildCount(); i++) {
					mIndicator.getChildAt(i).setEnabled(i == index);
				}
				// The button shows only on the last page. For example, with 3 names it is visible
				// at index 2 and gone at 0 and 1.
				mTaste.setVisibility(index == imgIdNames.length - 1 ? View.VISIBLE : View.GONE);
			}
		});
		int resId = ResFinder.drawableId(this, "guide_button");
		// A zero id means no "guide_button" drawable was found, so the button gets neither an
		// image nor a click handler.
		if (resId != 0) {
			mTaste.setImageResource(resId);
			mTaste.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 发送页面关闭通知
					CoreEvent.post(101, "\u5f15\u5bfc\u9875\u5df2\u5173\u95ed");
					// 通知宿主页面已关闭
					setResult(RESULT_OK);
					finish();
				}
			});
		}
	}

	/**
	 * This override is empty and does not call super, so Back does nothing on this screen.
	 */
	@Override
	public void onBackPressed() {
	}

	/**
	 * mutate comes before wrapping so the tint stays on this drawable and does not reach other
	 * users of its shared state. A single-color tint list is then applied.
	 */
	private Drawable tintColor(int tintId, Drawable drawable) {
		int tintColor = ContextCompat.getColor(this, tintId);
		final Drawable wrapped = DrawableCompat.wrap(drawable.mutate());
		DrawableCompat.setTintList(wrapped, ColorStateList.valueOf(tintColor));
		return wrapped;
	}

	/**
	 * A new drawable is built for each dot because a drawable is set on one view. Enabled maps to
	 * the selected image and disabled to the normal one, and each is tinted only when its color id
	 * is nonzero.
	 */
	private StateListDrawable generateDotDrawable() {
		StateListDrawable drawable = new StateListDrawable();
		Drawable selected = ContextCompat.getDrawable(this, dotSelResId);
		Drawable normal = ContextCompat.getDrawable(this, dotNorResId);
		if (dotSelColorResId != 0) {
			selected = tintColor(dotSelColorResId, selected);
		}
		if (dotNorColorResId != 0) {
			normal = tintColor(dotNorColorResId, normal);
		}
		drawable.addState(new int[] { android.R.attr.state_enabled }, selected);
		drawable.addState(new int[] { -android.R.attr.state_enabled }, normal);
		return drawable;
	}
}
