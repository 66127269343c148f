/*
 * Stand-in for the youth Banner 1.4.x library (com.youth.banner, not served by any registry):
 * only the members this app calls.
 */
package com.youth.banner;

import android.support.v4.view.ViewPager;
import android.view.View;

/** Page animations for Banner.setBannerAnimation. */
public final class Transformer {

    /** Pages fold in and out like an accordion: each page is squeezed towards its outer edge. */
    public static final Class<? extends ViewPager.PageTransformer> Accordion = AccordionTransformer.class;

    private Transformer() {
    }

    /**
     * Scales the page horizontally by 1 - |position| and pins it at the edge away from the
     * centre: a page leaving to the left shrinks against its left edge, a page coming in from
     * the right grows out of its right edge.
     */
    public static class AccordionTransformer implements ViewPager.PageTransformer {

        public AccordionTransformer() {
        }

        @Override
        public void transformPage(View page, float position) {
            if (position <= -1f || position >= 1f) {
                // off screen: leave it in its neutral state
                page.setScaleX(1f);
                page.setPivotX(0f);
                return;
            }
            page.setPivotX(position < 0f ? 0f : page.getWidth());
            page.setScaleX(1f - Math.abs(position));
        }
    }
}
