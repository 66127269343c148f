package com.zalrevio.plugin.weixin;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test double of the optional WeChat share plugin, which WebActivity finds by its class name and
 * calls by reflection (ShareItem, ShareInvoke): it records the shares it is asked for. Its result
 * comes later, as a local broadcast named after this class, which the test sends.
 */
public class ShareHandler {

    public static final List<Object[]> SHARES = new CopyOnWriteArrayList<>();

    public ShareHandler(Activity activity) {
    }

    public boolean shareWebPage(boolean isFriendsCircle, String title, String desc, String thumb, String url) {
        SHARES.add(new Object[]{isFriendsCircle, title, desc, thumb, url});
        return true;
    }
}
