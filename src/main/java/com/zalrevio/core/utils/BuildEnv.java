/*
 * Picks the build environment once, when the class loads, from the string resource debug_mode. It
 * then uses that environment's position to choose per-environment values out of colon-separated
 * string resources.
 */
package com.zalrevio.core.utils;

import com.zalrevio.core.APPContext;

import timber.log.Timber;

public enum BuildEnv {
    /**
     * 公网
     */
    remote,
    /**
     * 临时测试环境
     */
    debug,
    /**
     * 类生产公网环境
     */
    beta,
    release;

    private static BuildEnv env = BuildEnv.remote;
    private static int index = 0;

    static {
        // An id of 0 means the resource is absent, which leaves remote and index 0; a name that
        // matches no constant throws and leaves them unchanged too.
        int id = ResFinder.stringId(APPContext.get(), "debug_mode");
        if (id != 0) {
            try {
                env = BuildEnv.valueOf(APPContext.get().getString(id));
                index = index();
            } catch (IllegalArgumentException x) {
                Timber.e("env is not support, env is %s", env);
            }
        }
    }

    public static BuildEnv current() {
        return env;
    }

    public static int index() {
        BuildEnv[] envs = BuildEnv.values();
        for (int index = 0; index < envs.length; index++) {
            BuildEnv buildEnv = envs[index];
            if (buildEnv == env) {
                return index;
            }
        }
        return 0;
    }

    public static String getParams(String tag) {
        String params = ResFinder.string(APPContext.get(), tag);
        if (StrUtils.isEmpty(params)) {
            return "";
        }
        String[] split = params.split(":");
        switch (split.length) {
            case 1:
                return split[0];
            // Four segments follow the declaration order remote, debug, beta, release: for
            // "a:b:c:d" under beta, index is 2 and "c" is returned, while a single segment serves
            // every environment.
            case 4:
                return split[index];
            default:
                return "";
        }
    }
}
