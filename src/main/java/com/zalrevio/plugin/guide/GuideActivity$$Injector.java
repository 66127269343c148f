/*
 * Fills GuideActivity's annotated fields through the Finder, looking up each view and resource by
 * its name in place of a compiled id.
 */
package com.zalrevio.plugin.guide;

import com.zalrevio.bindview.Injector;
import com.zalrevio.bindview.finder.Finder;

public class GuideActivity$$Injector implements Injector<GuideActivity> {

	@Override
	public void inject(GuideActivity target, Object parent, Finder finder) {
		// The content view is set before the findView lookups because the views they look for live
		// in this layout.
		target.setContentView(finder.resourceId(parent, "activity_guide", "layout"));
		(target.mViewPager) = ((android.support.v4.view.ViewPager) finder.findView(parent, "view_pager"));
		(target.mIndicator) = ((android.widget.LinearLayout) finder.findView(parent, "indicator"));
		(target.mTaste) = ((android.widget.ImageView) finder.findView(parent, "taste"));
		target.dotSelResId = finder.resourceId(parent, "guide_dot_select", "drawable");
		target.dotSelColorResId = finder.resourceId(parent, "guide_dot_select_color", "color");
		target.dotNorResId = finder.resourceId(parent, "guide_dot_normal", "drawable");
		target.dotNorColorResId = finder.resourceId(parent, "guide_dot_normal_color", "color");
		target.dotShow = finder.getResources(parent).getString(
				finder.resourceId(parent, "guide_dot_show", "string"));
	}
}
