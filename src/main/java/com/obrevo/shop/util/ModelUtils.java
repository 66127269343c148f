package com.obrevo.shop.util;

import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * Device/ROM checks.
 */
public class ModelUtils {

    /**
     * True on Huawei's EMUI, which sets the system property ro.build.version.emui.
     */
    public static boolean isEMUI() {
        return !TextUtils.isEmpty(getSystemProperty("ro.build.version.emui"));
    }

    /**
     * Reads a system property through the hidden android.os.SystemProperties.get(String);
     * returns null when it cannot be read.
     */
    private static String getSystemProperty(String key) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method get = clazz.getMethod("get", String.class);
            return (String) get.invoke(null, key);
        } catch (Throwable e) {
            return null;
        }
    }
}
