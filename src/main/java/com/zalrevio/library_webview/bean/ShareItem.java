/*
 * Builds a fixed catalog of share targets once, when the class loads, keyed by an integer share
 * type, and returns the targets a page's share settings ask for, in the order they ask. The two
 * WeChat entries, the two QQ entries and the Weibo entry are added only if Class.forName finds the
 * matching handler class. Each found Class is kept in the public static fields. The copy-link
 * entry is added unconditionally. generateItems walks the configured sort order and looks each
 * code up in the catalog.
 */
package com.zalrevio.library_webview.bean;

import android.util.SparseArray;

import com.zalrevio.library_webview.R;

import java.util.ArrayList;
import java.util.List;

public class ShareItem {
    public static final String wxClassName = "com.zalrevio.plugin.weixin.ShareHandler";
    public static final String wbClassName = "com.zalrevio.plugin.sinaweibo.ShareHandler";
    public static final String qqClassName = "com.zalrevio.plugin.qq.ShareHandler";
    /**
     * Set by the catalog initializer when the handler lookup succeeds, and left null when the
     * class is absent.
     */
    public static Class<?> wxClazz;
    public static Class<?> qqClazz;
    public static Class<?> wbClazz;


    /**
     * Share type codes 1 to 6 serve both as keys into SHARE_ITEMS and as each item's shareType.
     */
    public static final int wechat = 1;
    public static final int pyq = 2;
    public static final int qq = 3;
    public static final int qzone = 4;
    public static final int weibo = 5;
    public static final int link = 6;

    private int iconRes;
    private String text;
    private int shareType;

    /**
     * 判断是哪些类型的分享
     */
    private static final SparseArray<ShareItem> SHARE_ITEMS = new SparseArray<ShareItem>() {
        {
            // Each platform has its own try block, so a missing handler class drops only that
            // platform's entries. Class.forName runs before put, so when it fails neither of that
            // platform's entries is added.
            try {
                wxClazz = Class.forName(wxClassName);
                put(wechat, new ShareItem(R.drawable.icon_web_share_wechat, "微信好友", wechat));
                put(pyq, new ShareItem(R.drawable.icon_web_share_pyq, "微信朋友圈", pyq));
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            try {
                qqClazz = Class.forName(qqClassName);
                put(qq, new ShareItem(R.drawable.icon_web_share_qq, "QQ好友", qq));
                put(qzone, new ShareItem(R.drawable.icon_web_share_qzone, "QQ空间", qzone));

            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            try {
                wbClazz = Class.forName(wbClassName);
                put(weibo, new ShareItem(R.drawable.icon_web_share_weibo, "微博", weibo));
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            // Outside every try block, so the copy-link entry is present even when no handler
            // class is found.
            put(link, new ShareItem(R.drawable.icon_web_share_link, "复制链接", link));
        }
    };

    /**
     * 生成我们所需要的可分享的item
     *
     * @param share 分享对象
     * @return 分享列表
     */
    public static List<ShareItem> generateItems(WebConfig.Share share) {
        // share and its sortOrder must be non-null, or iteration throws. The returned items are
        // the catalog's own instances, so calling their setters changes what later calls return.
        List<ShareItem> items = new ArrayList<>();
        List<Integer> sortOrder = share.getSortOrder();
        for (Integer order : sortOrder) {
            ShareItem item = SHARE_ITEMS.get(order);
            // Codes with no catalog entry are skipped: unknown values, and platforms whose handler
            // was missing. For example, the order [6, 1, 9] with WeChat absent yields only the
            // link item. A repeated code adds the same instance twice.
            if (item != null) {
                items.add(item);
            }
        }
        return items;
    }


    private ShareItem(int iconRes, String text, int shareType) {
        this.iconRes = iconRes;
        this.text = text;
        this.shareType = shareType;
    }

    public int getIconRes() {
        return iconRes;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getShareType() {
        return shareType;
    }

    public void setShareType(int shareType) {
        this.shareType = shareType;
    }
}
