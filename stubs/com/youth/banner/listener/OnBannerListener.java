/*
 * Stand-in for the youth Banner 1.4.x library (com.youth.banner, not served by any registry):
 * only the members this app calls.
 */
package com.youth.banner.listener;

/** Tap on a banner page. */
public interface OnBannerListener {
    /** @param position index of the tapped image in the list given to Banner.setImages */
    void OnBannerClick(int position);
}
