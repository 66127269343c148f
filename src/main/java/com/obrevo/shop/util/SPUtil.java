/*
 * Static helpers over Android SharedPreferences, with each group of methods tied to its own
 * preference file: codeId, puterVersion, userConfig, Channel, Registration, a file named by the
 * caller for cached responses, login data, last login type, the one-key flag and function type.
 * The login methods parse the stored JSON with JsonParserUtil and copy fields into static fields
 * of MyApplication, so even a read refreshes that global state. Two login shapes share the
 * SP_LOGIN_DATA file under the keys "loginInfo" and "newloginInfo". Saving the newer shape also
 * mirrors it into SP_FAKE_LOGIN_DATA and sets the function type. Every write uses commit except
 * clearCode and clearPuterVersion, which use apply.
 */
package com.obrevo.shop.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.obrevo.shop.app.MyApplication;
import com.obrevo.shop.entity.LoginEntity;
import com.obrevo.shop.entity.NewLoginEntity;

import org.xutils.x;

public class SPUtil {

    /**
     * Used both as the preference file name and as the int key inside it by saveLoginType and
     * getLastLoginType.
     */
    public static final String SP_LAST_LOGIN_TYPE = "lastLoginType";

    /** 是否可以使用一键登录*/
    public static final String SP_ONE_KEY_LOGIN = "oneKeyLogin";

    /** 登录数据*/
    public static final String SP_LOGIN_DATA = "LOGIN_DATA";

    /** 假数据来源*/
    public static final String SP_FAKE_LOGIN_DATA = "userInfoFake";

    /** QQ登录*/
    public static final int SP_LOGIN_TYPE_QQ = 1;

    /** 微信登录*/
    public static final int SP_LOGIN_TYPE_WEIXIN = 2;

    /** 快速登录*/
    public static final int SP_LOGIN_TYPE_QUICK = 3;

    /** 密码登录*/
    public static final int SP_LOGIN_TYPE_PASSWORD = 4;

    /** 一键登录*/
    public static final int SP_LOGIN_TYPE_ONE_KEY = 5;

    /**
     * Default returned by getLastLoginType when no type was ever saved; 0 lies outside the login
     * type codes 1 to 5.
     */
    public static final int SP_LOGIN_IS_FIRST = 0;

    /**
     * Serves as both file name and key; getFunctionType returns -1 when nothing is stored or after
     * clearFunctionType, which is distinct from hotel 0 and supplier 1.
     */
    public static final String SP_FUNCTION_TYPE = "functionType";

    /**
     * 酒店功能
     */
    public static final int SP_FUNCTION_HOTEL = 0;
    /**
     * 供货商功能
     */
    public static final int SP_FUNCTION_SUPPLIER = 1;

    /**
     * 保存randomCodeId
     * @param context
     * @param key
     * @param randomCode
     */
    public static void saveCodeId(Context context, String key, String randomCode) {
        // commit writes synchronously and returns a success flag, which is discarded here.
        context.getSharedPreferences("codeId", Context.MODE_PRIVATE).
                edit().putString(key, randomCode).commit();
    }

    /**
     * 根据键名得到randomCodeId
     * @param context
     * @param key
     * @return
     */
    public static String getCodeId(Context context, String key) {
        // Returns an empty string when the key was never saved or was removed by clearCode.
        return context.getSharedPreferences("codeId", Context.MODE_PRIVATE).getString(key, "");
    }

    /**
     * 根据键名删除randomCodeId
     * @param context
     * @param key
     */
    public static void clearCode(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("codeId", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(key);
        // apply updates the in-memory map at once and writes to disk in the background, so an
        // immediate getCodeId already sees the removal.
        editor.apply();
    }

    /**
     * 保存版本号
     * @param context
     * @param key
     * @param version
     */
    public static void savePuterVersion(Context context, String key, String version) {
        context.getSharedPreferences("puterVersion", Context.MODE_PRIVATE).
                edit().putString(key, version).commit();
    }

    /**
     * 根据键名得到版本号信息
     */
    public static String getPuterVersion(Context context, String key) {
        // Defaults to "0" when no version is stored, unlike the other string getters here, which
        // default to "".
        return context.getSharedPreferences("puterVersion", Context.MODE_PRIVATE).getString(key, "0");
    }

    /**
     * 根据键名删除版本号信息
     */
    public static void clearPuterVersion(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("puterVersion", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(key);
        editor.apply();
    }

    /** 基本地数据存储参数 **/
    public static void setSharedParams(Context context, String name, String value) {
        // value is passed through String.valueOf(Object), so a null value is stored as the
        // four-character text "null", not removed.
        context.getSharedPreferences("userConfig", Context.MODE_PRIVATE).edit().putString(name, String.valueOf(value)).commit();
    }

    /**
     * 根据键名得到信息
     * @param context
     * @param name
     * @return
     */
    public static String getSharedParams(Context context, String name) {
        return context.getSharedPreferences("userConfig", Context.MODE_PRIVATE).getString(name, "");
    }

    /**
     * 根据键名清空
     * @param context
     * @param name
     */
    public static void clearSharedParamsByName(Context context, String name) {
        // Clearing writes an empty string instead of removing the key, so getSharedParams returns
        // "" in both cases.
        context.getSharedPreferences("userConfig", Context.MODE_PRIVATE).edit().putString(name, "").commit();
    }

    /**
     * 存储channelId
     * @param context
     */
    public static void saveChannelId(Context context, String channelId) {
        // A null id is ignored, so the previously stored channel id stays in place.
        if (channelId != null) {
            SharedPreferences sp = context.getSharedPreferences("Channel", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("channelId", channelId);
            editor.commit();
        }
    }

    /**
     * getIsFirstRun reads true until this method has stored false.
     */
    public static void saveIsFirstRun(Context context, boolean isFirstRun){
        SharedPreferences sp = context.getSharedPreferences("isFristRunFlag", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("isFristRun", isFirstRun);
        editor.commit();
    }

    public static boolean getIsFirstRun(Context context){
        SharedPreferences sp = context.getSharedPreferences("isFristRunFlag", Context.MODE_PRIVATE);
        // Defaults to true, so a fresh install counts as a first run.
        return sp.getBoolean("isFristRun", true);
    }

    /**
     * 获取channelId
     * @param context
     * @return
     */
    public static String getChannelId(Context context) {
        SharedPreferences sp = context.getSharedPreferences("Channel", Context.MODE_PRIVATE);
        return sp.getString("channelId", "");
    }

    /**
     * 存储registrationId
     * @param context
     */
    public static void saveRegisterId(Context context, String registerId) {
        // A null id is ignored and leaves the earlier registration id unchanged.
        if (registerId != null) {
            SharedPreferences sp = context.getSharedPreferences("Registration", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("registerId", registerId);
            editor.commit();
        }
    }

    /**
     * 得到存储的RegisterId
     */
    public static String getRegisterId(Context context) {
        SharedPreferences sp = context.getSharedPreferences("Registration", Context.MODE_PRIVATE);
        return sp.getString("registerId", "");
    }

    /**
     * 将第一次获取到的数据存储
     */
    public static void saveResponse(Context context, String id, String response) {
        // The id selects a whole preference file, so each id gets its own file holding a single
        // "response" key.
        SharedPreferences sp = context.getSharedPreferences(id, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sp.edit();

        editor.putString("response", response);
        editor.commit();
    }

    /**
     * 从本地取出第一次的数据
     */
    public static String getResponse(Context context, String id) {
        SharedPreferences sp = context.getSharedPreferences(id, Context.MODE_PRIVATE);
        // Returns null if nothing was ever saved but "" after deleteResponse, so callers see two
        // different empty states.
        return sp.getString("response", null);
    }

    /**
     * 清空返回的数据
     */
    public static void deleteResponse(Context context, String id) {
        SharedPreferences sp = context.getSharedPreferences(id, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Overwrites the value with an empty string rather than removing the key.
        editor.putString("response", "");   //清空response
        editor.commit();
    }

    /**获取后台返回登录信息并存储*/
    public static void saveLoginInfo(Context context, String loginInfo) {
        LoginEntity entity = null;
        try {
            // Parse failures are only printed, and entity is left null.
            entity = JsonParserUtil.getSingleBean(loginInfo, LoginEntity.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(SP_LOGIN_DATA, Context.MODE_PRIVATE).edit();
        // The global token and login flag are set from the parsed entity before the raw JSON is
        // stored.
        MyApplication.token = entity.getData().getToken();
        MyApplication.isLogin = true;
        editor.putString("loginInfo", loginInfo);
        // Each legacy login marks the function type as hotel (0); saveFunctionType commits its own
        // file, so that write lands before this editor's commit.
        saveFunctionType(context, SP_FUNCTION_HOTEL);
        editor.commit();
    }

    /** 取出存储的登录信息并返回是否登录*/
    public static LoginEntity getLoginInfo(Context context) {
        // Besides returning the entity, a successful parse sets MyApplication.token and isLogin to
        // true. isLogin becomes false only when no string is stored, and on a parse failure null
        // is returned while isLogin is left unchanged.
        SharedPreferences sp = context.getSharedPreferences(SP_LOGIN_DATA, Context.MODE_PRIVATE);
        LoginEntity entity = null;
        String loginInfo = sp.getString("loginInfo", null);

        if (loginInfo != null) {
            try {
                entity = JsonParserUtil.getSingleBean(loginInfo, LoginEntity.class);
                MyApplication.token = entity.getData().getToken();
                MyApplication.isLogin = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            MyApplication.isLogin = false;
        }

        return entity;
    }

    /** 清楚登录信息*/
    public static void clearLoginInfo(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_LOGIN_DATA, Context.MODE_PRIVATE);

        // Resets the shared user fields in MyApplication; communityId uses -1 as its empty value
        // instead of null.
        MyApplication.userCode = null;
        MyApplication.userName = null;
        MyApplication.nickName = null;
        MyApplication.headImage = null;
        MyApplication.password = null;
        MyApplication.idCard = null;
        MyApplication.token = null;
        MyApplication.phone = null;
        MyApplication.accountId = null;
        MyApplication.isLogin = false;
        MyApplication.houseId = null;
        MyApplication.communityId = -1;
        MyApplication.communityName = null;

        SharedPreferences.Editor editor = sp.edit();
        // Passing null to putString removes the key, so the next getLoginInfo finds no data and
        // sets isLogin to false.
        editor.putString("loginInfo", null);
        editor.commit();
    }

    /**判断用户是否登录*/
    public static boolean isLogin(Context context) {
        // Delegates to getLoginInfo, so each check also refreshes MyApplication.token and the
        // login flag as a side effect.
        LoginEntity loginEntity = getLoginInfo(context);
        if (loginEntity == null) {
            return false;
        } else {
            return true;
        }
    }

    /**判断用户是否登录*/
    public static boolean isNewLogin(Context context) {
        // Delegates to getNewLoginInfo, so each check also refreshes phone, token and userId in
        // MyApplication.
        NewLoginEntity loginEntity = getNewLoginInfo(context);
        if (loginEntity == null) {
            return false;
        } else {
            return true;
        }
    }

    /**缓存最近登录类型*/
    public static void saveLoginType(Context context, int loginType) {
        // A null context falls back to the application context from x.app().
        if (context == null) context = x.app();
        SharedPreferences.Editor spEditor = context.getSharedPreferences(SP_LAST_LOGIN_TYPE, Context.MODE_PRIVATE).edit();
        spEditor.putInt(SP_LAST_LOGIN_TYPE, loginType);
        spEditor.commit();
    }

    /**获取最近登录类型*/
    public static int getLastLoginType(Context context) {
        if (context == null) context = x.app();
        SharedPreferences sp = context.getSharedPreferences(SP_LAST_LOGIN_TYPE, Context.MODE_PRIVATE);
        // Returns SP_LOGIN_IS_FIRST (0) when no login type has been saved yet.
        return sp.getInt(SP_LAST_LOGIN_TYPE, SP_LOGIN_IS_FIRST);
    }

    /**保存是否可以使用一键登录*/
    public static void saveIsCanUseOnekeyLogin(Context context, int resultCode) {
        if (context == null) context = x.app();
        SharedPreferences.Editor spEditor = context.getSharedPreferences(SP_ONE_KEY_LOGIN, Context.MODE_PRIVATE).edit();
        // Only the exact result code 1022 marks one-key login as usable; any other code, for
        // example 1000, stores false.
        if (resultCode == 1022) {
            spEditor.putBoolean("onKeyLogin", true);
        }else {
            spEditor.putBoolean("onKeyLogin", false);
        }
        spEditor.commit();
    }

    /**获取是否可以使用一键登录*/
    public static boolean isCanUseOnekeyLogin(Context context) {
        if (context == null) context = x.app();
        SharedPreferences preferences = context.getSharedPreferences(SP_ONE_KEY_LOGIN, Context.MODE_PRIVATE);
        // Defaults to false when no result code has been saved.
        return preferences.getBoolean("onKeyLogin", false);

    }

    /**
     * 取出缓存的登录信息
     */
    public static NewLoginEntity getFakeLoginInfo(Context context) {
        // Reads the mirrored copy in SP_FAKE_LOGIN_DATA without touching MyApplication; returns
        // null when the data is missing or cannot be parsed.
        if (context == null) context = x.app();
        SharedPreferences sp = context.getSharedPreferences(SP_FAKE_LOGIN_DATA, Context.MODE_PRIVATE);
        String loginInfo = sp.getString("fakeLoginInfo", null);

        if (loginInfo != null) {
            try {
                return JsonParserUtil.getSingleBean(loginInfo, NewLoginEntity.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**存储新登录数据*/
    public static void saveNewLoginInfo(Context context, String loginInfo) {
        if (context == null) context = x.app();
        NewLoginEntity entity = null;
        try {
            entity = JsonParserUtil.getSingleBean(loginInfo, NewLoginEntity.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(SP_LOGIN_DATA, Context.MODE_PRIVATE).edit();
        // Phone and token are copied from the parsed data, and userId is taken from the merch id.
        MyApplication.phone = entity.getData().getPhone();
        MyApplication.token = entity.getData().getToken();
        MyApplication.userId = entity.getData().getMerchId();
        editor.putString("newloginInfo", loginInfo);
        editor.commit();

        // Writes a second copy under "fakeLoginInfo" for getFakeLoginInfo and marks the function
        // type as supplier (1).
        SharedPreferences.Editor editorCache = context.getSharedPreferences(SP_FAKE_LOGIN_DATA, Context.MODE_PRIVATE).edit();
        editorCache.putString("fakeLoginInfo", loginInfo);
        saveFunctionType(context, SP_FUNCTION_SUPPLIER);
        editorCache.commit();
    }

    public static void clearNewLoginInfo(Context context) {
        // Nulls phone, token and userId and removes both stored copies. It leaves the function
        // type at supplier (1) rather than -1, and does not touch "loginInfo" or isLogin.
        SharedPreferences.Editor editor = context.getSharedPreferences(SP_LOGIN_DATA, Context.MODE_PRIVATE).edit();
        MyApplication.phone = null;
        MyApplication.token = null;
        MyApplication.userId = null;
        editor.putString("newloginInfo", null);
        editor.commit();

        SharedPreferences.Editor editorCache = context.getSharedPreferences(SP_FAKE_LOGIN_DATA, Context.MODE_PRIVATE).edit();
        editorCache.putString("fakeLoginInfo", null);
        saveFunctionType(context, SP_FUNCTION_SUPPLIER);
        editorCache.commit();
    }

    /**获取新登录数据*/
    public static NewLoginEntity getNewLoginInfo(Context context) {

        // On a successful parse, phone, token and userId in MyApplication are refreshed; unlike
        // getLoginInfo, it never changes isLogin.
        if (context == null) context = x.app();
        SharedPreferences sp = context.getSharedPreferences(SP_LOGIN_DATA, Context.MODE_PRIVATE);
        NewLoginEntity entity = null;
        String loginInfo = sp.getString("newloginInfo", null);
        if (loginInfo != null) {
            try {
                entity = JsonParserUtil.getSingleBean(loginInfo, NewLoginEntity.class);
                MyApplication.phone = entity.getData().getPhone();
                MyApplication.token = entity.getData().getToken();
                MyApplication.userId = entity.getData().getMerchId();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return entity;
    }

    /**保存是否可以使用一键登录*/
    public static void saveIsCanUseOnkeyLogin(Context context, int resultCode) {
        // Same file, key and 1022 rule as saveIsCanUseOnekeyLogin, so either method sets the same
        // flag.
        if (context == null) context = x.app();
        SharedPreferences.Editor spEditor = context.getSharedPreferences(SP_ONE_KEY_LOGIN, Context.MODE_PRIVATE).edit();
        if (resultCode == 1022) {
            spEditor.putBoolean("onKeyLogin", true);
        }else {
            spEditor.putBoolean("onKeyLogin", false);
        }
        spEditor.commit();
    }

    public static void saveFunctionType(Context context, int type){
        SharedPreferences.Editor spEditor = context.getSharedPreferences(SP_FUNCTION_TYPE, Context.MODE_PRIVATE).edit();
        spEditor.putInt(SP_FUNCTION_TYPE, type);
        spEditor.commit();
    }

    public static int getFunctionType(Context context){
        SharedPreferences sp = context.getSharedPreferences(SP_FUNCTION_TYPE, Context.MODE_PRIVATE);
        // Returns -1 when no function type is stored.
        return sp.getInt(SP_FUNCTION_TYPE,-1);
    }

    public static void clearFunctionType(Context context){
        SharedPreferences.Editor spEditor = context.getSharedPreferences(SP_FUNCTION_TYPE, Context.MODE_PRIVATE).edit();
        // Writes -1 rather than removing the key, so reads after clearing match the never-set
        // default.
        spEditor.putInt(SP_FUNCTION_TYPE, -1);
        spEditor.commit();

    }

}
