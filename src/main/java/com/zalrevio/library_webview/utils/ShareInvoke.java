/*
 * Calls the share handler classes held in ShareItem.wbClazz, qqClazz and wxClazz through
 * reflection, so this code compiles without those classes. For each platform, the caller first
 * builds a handler from an Activity with the matching instance method, then passes that Object to
 * the share and result methods of the same platform. Each call looks up its method again by name
 * and parameter types. A failed lookup, or an exception thrown inside the invoked method, reaches
 * the caller as a checked Exception, with the invoked method's own exception wrapped in an
 * InvocationTargetException.
 */
package com.zalrevio.library_webview.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalrevio.library_webview.bean.ShareItem;
import com.zalrevio.library_webview.bean.WebConfig;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class ShareInvoke {

    /**
     * Needs a public constructor that takes an Activity; without one, getConstructor throws
     * NoSuchMethodException.
     */
    public static Object weiboInstance(Activity activity) throws Exception{
        Class clazz = ShareItem.wbClazz;
        Constructor constructor = clazz.getConstructor(Activity.class);
        return constructor.newInstance(activity);
    }

    /**
     * Arguments go in the order title, page URL, description and thumbnail data, and the handler's
     * boolean result is unboxed from the Object that invoke returns.
     */
    public static boolean weiboShareWeb(Object handler, WebConfig.Share share) throws Exception{
        Class clazz = ShareItem.wbClazz;
        Method method = clazz.getMethod("shareWeb", String.class, String.class, String.class, String.class);
        return (boolean) method.invoke(handler, share.getTitle(), share.getWebpageUrl(), share.getDescription(), share.getThumbData());
    }

    /**
     * Passes an Intent that the host received back to the Weibo handler so it can process the
     * share result.
     */
    public static void weiboDoResultIntent(Object handler, Intent intent) throws Exception{
        Class clazz = ShareItem.wbClazz;
        Method method = clazz.getMethod("doResultIntent", Intent.class);
        method.invoke(handler, intent);
    }


    public static Object qqInstance(Activity activity) throws Exception{
        Class clazz = ShareItem.qqClazz;
        Constructor constructor = clazz.getConstructor(Activity.class);
        return constructor.newInstance(activity);
    }

    /**
     * Forwards the host Activity's result values unchanged to the QQ handler.
     */
    public static void onActivityResultData(Object handler, int requestCode, int resultCode, Intent data) throws Exception{
        Class clazz = ShareItem.qqClazz;
        Method method = clazz.getMethod("onActivityResultData", int.class, int.class, Intent.class);
        method.invoke(handler, requestCode, resultCode, data);
    }

    /**
     * Sharing takes two steps: the handler first builds a Bundle from the share fields with
     * qqWebBundle, and shareToQQ then sends that Bundle.
     */
    public static void shareWebToQQ(Object handler, WebConfig.Share share) throws Exception{
        Class clazz = ShareItem.qqClazz;
        Method bundleMethod = clazz.getMethod("qqWebBundle", String.class, String.class, String.class, String.class);
        Bundle params = (Bundle) bundleMethod.invoke(handler, share.getTitle(), share.getWebpageUrl(), share.getDescription(), share.getThumbData());
        Method shareMethod = clazz.getMethod("shareToQQ", Bundle.class);
        shareMethod.invoke(handler, params);
    }

    /**
     * Follows the same two steps as the QQ share, using the handler's QZone bundle builder and
     * send method.
     */
    public static void shareWebToQZone(Object handler, WebConfig.Share share) throws Exception{
        Class clazz = ShareItem.qqClazz;
        Method bundleMethod = clazz.getMethod("qZoneWebBundle", String.class, String.class, String.class, String.class);
        Bundle params = (Bundle) bundleMethod.invoke(handler, share.getTitle(), share.getWebpageUrl(), share.getDescription(), share.getThumbData());
        Method shareMethod = clazz.getMethod("shareToQZone", Bundle.class);
        shareMethod.invoke(handler, params);
    }


    public static Object weixinInstance(Activity activity) throws Exception{
        Class clazz = ShareItem.wxClazz;
        Constructor constructor = clazz.getConstructor(Activity.class);
        return constructor.newInstance(activity);
    }

    /**
     * The argument order differs from the other platforms: the friends-circle flag comes first,
     * then title, description, thumbnail data, and the page URL last.
     */
    public static boolean shareWebToWeixin(Object handler, boolean isFriendsCircle, WebConfig.Share share) throws Exception{
        Class clazz = ShareItem.wxClazz;
        Method method = clazz.getMethod("shareWebPage", boolean.class, String.class, String.class, String.class, String.class);
        return (boolean) method.invoke(handler, isFriendsCircle, share.getTitle(), share.getDescription(), share.getThumbData(), share.getWebpageUrl());
    }

}
