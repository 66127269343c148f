/*
 * Builds the app's HTTP requests, with one static method per endpoint. Each method fills a fresh
 * HashMap with the fields that endpoint expects, sometimes adding session values read from
 * MyApplication (phone, token, userId) or the JPush registration id. It then passes the map, a
 * fixed URL and a request-code constant to the HttpCenter singleton using get, post or
 * postWithParams, whichever that endpoint uses. The XCallBack given by the caller receives that
 * request code back, which is how one callback, such as MyFragment.onSuccess, tells replies apart.
 * The CODE_* constants are server status codes those callbacks compare against.
 */
package com.obrevo.shop.http;

import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.valravel.updatelibrary.util.VersionInfoUtil;
import com.obrevo.shop.app.MyApplication;
import com.obrevo.shop.http.HttpCenter.XCallBack;
import com.obrevo.shop.util.AppUtils;

import java.util.HashMap;

import org.json.JSONObject;
import org.xutils.x;

/**
 * @function 联网接口名
 */
public class DataInterface {


    /**
     * Request codes travel with each call and come back in XCallBack.onSuccess, onError and
     * onCancelled. All values below are distinct, and a new endpoint needs a value not already in
     * use, or its replies would be routed as another request's.
     */
    public static final int request_shop_get_login_info_mark = 1;
    public static final int request_query_shop_rscoin_swipe_pay_info_mark = 2;
    //查询我审核的二维码列表
    public static final int request_shop_query_qrcode_info_mark = 3;
    //检查版本信息
    public static final int request_shop_query_version_info_mark = 4;
    //进入页面请求接口
    public static final int request_shop_get_scan_info_mark = 5;
    //查询详情
    public static final int request_shop_code_information_info_mark = 7;
    //获取验证码
    public static final int request_new_get_code_mark = 120;
    //快速登录型
    public static final int request_new_quick_login_mark = 124;
    //获取云信SDK的token值
    public static final int request_get_sdk_token_mark = 125;
    //获取用户消息列表
    public static final int request_get_user_message_list_mark = 126;
    //上传推送id
    public static final int request_update_user_push_id_mark = 127;
    //检查版本
    public static final int request_new_check_version_mark = 128;
    //获取未读消息
    public static final int request_get_un_read_message_mark = 129;
    //设置已读状态
    public static final int request_read_message_mark = 130;
    //密码登录
    public static final int request_password_login_mark = 131;
    //发送重置密码短信验证码
    public static final int request_send_reset_password_code_mark = 132;
    //重置密码
    public static final int request_reset_password_mark = 133;
    //发送获取H5的请求
    public static final int request_home_data_mark = 134;
    //获取图形验证码
    public static final int request_get_pic_verify_code_mark = 135;
    //校验图形验证码
    public static final int request_check_pic_verify_code_mark = 136;
    //修改手机号
    public static final int request_modify_phone_mark = 138;
    //获取供应商成员详情信息
    public static final int request_get_supplier_member_info_mark = 139;
    //获取供应商
    public static final int request_get_supplier_mark = 140;
    //删除子账号接口
    public static final int request_delete_supplier_member_mark = 141;
    //升级为管理员
    public static final int request_change_supplier_admin_mark = 142;
    //扫一扫登录
    public static final int request_pc_scan_login_mark = 143;
    //一键登录
    public static final int request_new_v2_one_key_login_mark = 166;

    //最新接口type
    public static final int CODE_NEW_TYPE_SMS = 1;
    /**
     * The value 2 selects the voice channel, matching the channelType values documented on
     * newGetCode and sendResetPasswordCode.
     */
    public static final int CODE_NEW_TYPE_PHONE = 2;
    public static final int TYPE_NEW_REGISTER = 1;
    public static final int TYPE_NEW_QUICK_LOGIN = 2;

    //验证码
    public static String channel_new_get_code = "/sendCode";

    //成功
    public static final int CODE_SUCCESS = 10000;
    /**
     * There are three separate success values, and which one counts depends on the callback's own
     * check. For example, MyFragment treats only 0 as success for the supplier reply.
     */
    public static final int CODE_SUCCESS_200 = 200;
    public static final int CODE_SUCCESS_0 = 0;
    //登录过期
    public static final int CODE_LOGIN_OVER_TIME = 50001;
    //供应商信息不存在
    public static final int CODE_SUPPLIER_INFO_NOT_EXIST = 60016;
    //不是供应商成员
    public static final int CODE_NOT_SUPPLIER_MEMBER = 60021;

    /**
     * 查询登录信息接口
     */
    private static final String channel_shop_get_login_info = "/sxtx/loginApp/";
    /**
     * Each URL is built once, when the class loads, by joining a base host and a channel path.
     * Reassigning a public channel string later does not change a URL that has already been built.
     */
    private static final String request_shop_get_login_info = "https://legacy.service.example:8090" + channel_shop_get_login_info;

    public static void login(
            XCallBack xCallBack,
            String codeId, String password) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("codeId", codeId);
        params.put("password", password);
        params.put("platform", "0");
        // deviceId is the JPush registration id looked up for the application context from x.app()
        // at the moment of the call.
        params.put("deviceId", JPushInterface.getRegistrationID(x.app()));

        HttpCenter.getInstance().post(request_shop_get_login_info, params, xCallBack, request_shop_get_login_info_mark);
    }

    /**
     * 查询交易接口
     */
    private static final String channel_shop_query_rscoin_swipe_pay_info = "/sxtx/user/shop/rscoin/list";
    private static final String request_query_shop_rscoin_swipe_pay_info = "https://legacy.service.example:8090" + channel_shop_query_rscoin_swipe_pay_info;

    public static void queryOrder(
            XCallBack xCallBack,
            int offset, int limit,
            String startDate, String endDate,
            String phone
    ) {
        HashMap<String, Object> params = new HashMap<>();
        // Null date and phone filters are sent as empty strings rather than left out, so all five
        // keys are always present. For example, startDate null becomes "startDate" = "", while
        // limit and offset go as ints.
        params.put("endDate", endDate == null ? "" : endDate);
        params.put("limit", limit);
        params.put("offset", offset);
        params.put("phone", phone == null ? "" : phone);
        params.put("startDate", startDate == null ? "" : startDate);

        HttpCenter.getInstance().get(request_query_shop_rscoin_swipe_pay_info, params, xCallBack,
                request_query_shop_rscoin_swipe_pay_info_mark);

    }

    /**
     * 查询我审核的二维码
     */
    private static final String channel_shop_query_qrcode_info = "/sxtx/user/qrcode/list";
    private static final String request_shop_query_qrcode_info = "https://legacy.service.example:8090" + channel_shop_query_qrcode_info;

    public static void queryQrcode(
            XCallBack xCallBack,
            int offset, int limit
    ) {
        // Uses the same five keys as queryOrder, but the dates and phone are always empty, so only
        // paging changes between calls.
        HashMap<String, Object> params = new HashMap<>();
        params.put("endDate", "");
        params.put("limit", limit);
        params.put("offset", offset);
        params.put("phone", "");
        params.put("startDate", "");

        HttpCenter.getInstance().get(request_shop_query_qrcode_info, params, xCallBack,
                request_shop_query_qrcode_info_mark);
    }

    /**
     * 检查版本
     */
    private static final String channel_shop_query_version_info = "/MasterMobile/version";
    private static final String request_shop_query_version_info = "https://fetcher.service.example" + channel_shop_query_version_info;

    public static void checkVersion(
            XCallBack xCallBack
    ) {
        HashMap<String, Object> params = new HashMap<>();

        // versionNum comes from AppUtils.getVersion, while the log line below prints
        // AppUtils.getAppVersionName, so the logged value is not necessarily the one sent.
        params.put("versionNum", AppUtils.getVersion(x.app()));
        Log.e("TAG", "DataInterface checkVersion()==" + AppUtils.getAppVersionName(x.app()));
        params.put("appType", "android");

        HttpCenter.getInstance().post(request_shop_query_version_info, params, xCallBack,
                request_shop_query_version_info_mark);
    }

    /**
     * 小扫一扫
     */
    private static final String channer_shop_get_scan_info = "/sxtx/loginWeb";
    private static final String request_shop_get_scan_info = "https://legacy.service.example:8090" + channer_shop_get_scan_info;

    public static void userInformation(
            XCallBack xCallBack,
            String codeId
    ) {
        // Sends only the scanned codeId, as a post to the web-login path on the legacy host.
        HashMap<String, Object> params = new HashMap<>();

        params.put("codeId", codeId);

        HttpCenter.getInstance().post(request_shop_get_scan_info, params, xCallBack,
                request_shop_get_scan_info_mark);
    }

    /**
     * 查询详情
     */
    private static final String channel_shop_query_code_information_info = "/sxtx/user/qrcode/detail";
    private static final String request_shop_query_code_information_info = "https://legacy.service.example:8090" + channel_shop_query_code_information_info;

    public static void codeInformation(
            XCallBack xCallBack,
            String id
    ) {
        HashMap<String, Object> params = new HashMap<>();

        params.put("id", id);

        HttpCenter.getInstance().get(request_shop_query_code_information_info, params, xCallBack,
                request_shop_code_information_info_mark);
    }

    /**
     * 最新获取验证码
     */
    private static final String request_new_get_code = "https://api.service.example:8098" + channel_new_get_code;

    /**
     * @param phone       电话号
     * @param channelType 1：短信  2：语音
     */
    public static void newGetCode(
            XCallBack xCallBack,
            String phone, int channelType) {
        // channelId, templateId and source are fixed, so only phone and channelType vary per call.
        // sendResetPasswordCode posts the same fields to the same /sendCode path and differs only
        // in using templateId 2 instead of 1.
        HashMap<String, Object> params = new HashMap<>();
        params.put("phone", phone);
        params.put("channelId", 1004);
        params.put("channelType", channelType);
        params.put("templateId", 1);
        params.put("source", 1000);

        HttpCenter.getInstance().postWithParams(request_new_get_code, params, xCallBack,
                request_new_get_code_mark);
    }

    /**
     * 一键登录
     */
    public static String channel_new_v2_one_key_login = "/loginLocalPhoneV2";
    private static final String request_new_v2_one_key_login = "https://api.service.example:8098" + channel_new_v2_one_key_login;

    public static void newV2OneKeyLogin(
            XCallBack xCallBack,
            JSONObject sdkParams) {
        // The JSONObject goes into the map as an object, not as a string, so how it is serialised
        // is left to HttpCenter.postWithParams.
        HashMap<String, Object> params = new HashMap<>();
        params.put("sdkParams", sdkParams);


        HttpCenter.getInstance().postWithParams(request_new_v2_one_key_login, params, xCallBack,
                request_new_v2_one_key_login_mark);
    }

    /**
     * 快速登录
     */
    public static String channel_new_quick_login = "/loginCode";
    private static final String request_new_quick_login = "https://api.service.example:8098" + channel_new_quick_login;

    public static void newQuickLogin(
            XCallBack xCallBack, String phone, String code) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("phone", phone);
        params.put("code", code);


        HttpCenter.getInstance().postWithParams(request_new_quick_login, params, xCallBack,
                request_new_quick_login_mark);
    }

    /**
     * 获取云信的token值
     */
    public static String channel_get_sdk_token = "/app/team/token";
    private static final String request_get_sdk_token = "https://api.service.example:8098" + channel_get_sdk_token;


    public static void getSDKToken(
            XCallBack xCallBack) {
        // Reads MyApplication.phone and token at call time, so it must run after login has filled
        // them, or the request carries whatever those fields hold then.
        HashMap<String, Object> params = new HashMap<>();
        params.put("phone", MyApplication.phone);
        params.put("token", MyApplication.token);

        HttpCenter.getInstance().postWithParams(request_get_sdk_token, params, xCallBack,
                request_get_sdk_token_mark);
    }

    /**
     * 获取消息列表
     */
    public static String channel_get_user_message_list = "/app/team/userMessageList";
    private static final String request_get_user_message_list = "https://api.service.example:8098" + channel_get_user_message_list;

    public static void getUserMessageInfo(
            XCallBack xCallBack,  int  offset) {
        // Identifies the user by userId together with phone and token, all read from the static
        // MyApplication fields when the method is called.
        HashMap<String, Object> params = new HashMap<>();
        params.put("platform", "1002");
        params.put("userId", MyApplication.userId);

        // The page size is fixed at 10. Callers advance offset themselves, e.g. 0, 10, 20.
        params.put("limit", 10);
        params.put("offset", offset);
        params.put("phone", MyApplication.phone);
        params.put("token", MyApplication.token);

        HttpCenter.getInstance().postWithParams(request_get_user_message_list, params, xCallBack,
                request_get_user_message_list_mark);
    }

    /**
     * 上传pushId
     */
    public static String channel_update_user_push_id = "/app/team/saveUserPushId";
    private static final String request_update_user_push_id = "https://api.service.example:8098" + channel_update_user_push_id;


    public static void updateUserPushId(
            XCallBack xCallBack
    ) {
        // Combines the three session fields with the current JPush registration id; platform and
        // source are fixed string values.
        HashMap<String, Object> params = new HashMap<>();
        params.put("phone", MyApplication.phone);
        params.put("token", MyApplication.token);
        params.put("pushId", JPushInterface.getRegistrationID(x.app()));
        params.put("platform", "1002");
        params.put("userId", MyApplication.userId);
        params.put("source", "8001");

        HttpCenter.getInstance().postWithParams(request_update_user_push_id, params, xCallBack,
                request_update_user_push_id_mark);
    }

    /**
     * 检查版本
     */
    private static String channel_new_check_version = "/checkVersion";
    /**
     * The channel here is a non-final static, so this concatenation reads it during static
     * initialisation, which runs top to bottom. The channel must stay declared above the URL that
     * uses it, or the URL would end in "null".
     */
    protected static final String request_new_check_version = "https://api.service.example:8098" + channel_new_check_version;
    public static void newCheckVersion(XCallBack xCallBack) {
        HashMap<String, Object> params = new HashMap<>();
        // Unlike checkVersion, the version code here comes from VersionInfoUtil, and the request
        // goes through postWithParams.
        params.put("versionNum", VersionInfoUtil.getVersionCode(x.app()));
        params.put("appType", "android");


        HttpCenter.getInstance().postWithParams(request_new_check_version, params, xCallBack, request_new_check_version_mark);
    }

    /**
     * 获取未读消息
     */
    private static String channel_get_un_read_message = "/app/team/userUnreadMessage";
    protected static final String request_get_un_read_message = "https://api.service.example:8098" + channel_get_un_read_message;
    public static void getUnReadMessage(XCallBack xCallBack) {
        HashMap<String, Object> params = new HashMap<>();
        // Only userId is sent; phone and token are not included for this endpoint.
        params.put("userId", MyApplication.userId);


        HttpCenter.getInstance().postWithParams(request_get_un_read_message, params, xCallBack, request_get_un_read_message_mark);
    }


    /**
     * 设置已读状态请求接口
     */
    private static String channel_read_message = "/app/team/userRead";
    protected static final String request_read_message = "https://api.service.example:8098" + channel_read_message;
    public static void readMessage(XCallBack xCallBack) {
        HashMap<String, Object> params = new HashMap<>();
        // Carries no message identifier, only userId and a fixed platform value.
        params.put("userId", MyApplication.userId);
        params.put("platform", "1002");


        HttpCenter.getInstance().postWithParams(request_read_message, params, xCallBack, request_read_message_mark);
    }

    /**
     * 密码登录请求接口
     */
    private static String channel_password_login = "/loginPw";
    protected static final String request_password_login = "https://api.service.example:8098" + channel_password_login;

    public static void passwordLogin(XCallBack xCallBack, String phone, String password) {
        HashMap<String, Object> params = new HashMap<>();
        // Sends the phone and password exactly as the caller gives them.
        params.put("phone", phone);
        params.put("password", password);


        HttpCenter.getInstance().postWithParams(request_password_login, params, xCallBack, request_password_login_mark);
    }

    /**
     * 扫一扫登录
     */
    private static String channel_pc_scan_login = "/qrLogin";
    protected static final String request_pc_scan_login = "https://api.service.example:8099" + channel_pc_scan_login;

    /**
     * Unlike its api-host neighbours, this call uses a different base URL and the plain post
     * method, and the token is a caller argument rather than MyApplication.token.
     */
    public static void pcScanLogin(XCallBack xCallBack, String qrCodeId, String token) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("qrCodeId", qrCodeId);
        params.put("token", token);


        HttpCenter.getInstance().post(request_pc_scan_login, params, xCallBack, request_pc_scan_login_mark);
    }

    /**
     * 发送重置密码的短信验证码
     */
    private static String channel_send_reset_password_code = "/sendCode";
    protected static final String request_send_reset_password_code = "https://api.service.example:8098" + channel_send_reset_password_code;

    /**
     * @param phone       电话号
     * @param channelType 1：短信  2：语音
     */
    public static void sendResetPasswordCode(
            XCallBack xCallBack,
            String phone, int channelType) {
        // Same field set as newGetCode except templateId, which is 2 here.
        HashMap<String, Object> params = new HashMap<>();
        params.put("phone", phone);
        params.put("channelId", 1004);
        params.put("channelType", channelType);
        params.put("templateId", 2);
        params.put("source", 1000);

        HttpCenter.getInstance().postWithParams(request_send_reset_password_code, params, xCallBack,
                request_send_reset_password_code_mark);
    }

    /**
     * 重置密码
     */
    private static String channel_reset_password = "/updatePw";
    protected static final String request_reset_password = "https://api.service.example:8098" + channel_reset_password;

    /**
     * @param phone
     * @param password
     * @param code     短信验证码
     */
    public static void resetPassword(XCallBack xCallBack, String phone, String password, String code) {
        // code is the SMS code obtained through sendResetPasswordCode, sent together with the new
        // password.
        HashMap<String, Object> params = new HashMap<>();
        params.put("phone", phone);
        params.put("password", password);
        params.put("code", code);


        HttpCenter.getInstance().postWithParams(request_reset_password, params, xCallBack, request_reset_password_mark);
    }

    /**
     * 发送请求H5地址
     */
    protected static final String request_home_data = "https://www.service.example/sdk/homeData.json";
    /**
     * Fetches a static JSON resource with GET and an empty parameter map.
     */
    public static void getHomeData(XCallBack xCallBack) {
        HashMap<String, Object> params = new HashMap<>();

        HttpCenter.getInstance().get(request_home_data, params, xCallBack, request_home_data_mark);
    }

    /**
     * 获取图片验证码
     */
    private static String channel_get_pic_verify_code = "/app/team/captcha";
    protected static final String request_get_pic_verify_code = "https://api.service.example:8098" + channel_get_pic_verify_code;
    public static void getPicVerifyCode(XCallBack xCallBack) {
        // The map is left empty; the endpoint needs no fields from the app.
        HashMap<String, Object> params = new HashMap<>();


        HttpCenter.getInstance().postWithParams(request_get_pic_verify_code, params, xCallBack, request_get_pic_verify_code_mark);
    }

    /**
     * 校验图片验证码
     */
    private static String channel_check_pic_verify_code = "/app/team/checkCaptcha";
    protected static final String request_check_pic_verify_code = "https://api.service.example:8098" + channel_check_pic_verify_code;
    public static void checkPicVerifyCode(XCallBack xCallBack, String phone, String code, String token
            , int channelType) {
        // token here is passed in by the caller rather than read from MyApplication, alongside the
        // phone, the entered code and the channelType.
        HashMap<String, Object> params = new HashMap<>();
        params.put("token", token);
        params.put("code", code);
        params.put("phone", phone);
        params.put("channelType", channelType);


        HttpCenter.getInstance().postWithParams(request_check_pic_verify_code, params, xCallBack, request_check_pic_verify_code_mark);
    }

    /**
     * 修改手机号请求接口
     */
    private static String channel_modify_phone = "/app/team/updatePhone";
    protected static final String request_modify_phone = "https://api.service.example:8098" + channel_modify_phone;
    /**
     * Sends the new phone with its verification code, the supplierId and the member id, all taken
     * from the caller.
     */
    public static void modifyPhone(XCallBack xCallBack, String phone, String code, String supplierId, String id) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("phone", phone);
        params.put("code", code);
        params.put("supplierId", supplierId);
        params.put("id", id);


        HttpCenter.getInstance().postWithParams(request_modify_phone, params, xCallBack, request_modify_phone_mark);
    }

    /**
     * 获取供应商成员详情信息
     */
    private static String channel_get_supplier_member_info = "/app/team/getDetail";
    protected static final String request_get_supplier_member_info = "https://api.service.example:8098" + channel_get_supplier_member_info;
    public static void getSupplierMemberDetailInfo(XCallBack xCallBack, String id) {
        HashMap<String, Object> params = new HashMap<>();
        // Sends only the member id; the reply comes back under
        // request_get_supplier_member_info_mark.
        params.put("id", id);


        HttpCenter.getInstance().postWithParams(request_get_supplier_member_info, params, xCallBack, request_get_supplier_member_info_mark);
    }

    /**
     * 获取供应商信息（切换供应商界面）
     */
    private static String channel_get_supplier = "/app/team/switchToSupplier";
    protected static final String request_get_supplier = "https://api.service.example:8098" + channel_get_supplier;
    /**
     * MyFragment.parseSupplierInfo handles this call's reply under request_get_supplier_mark.
     */
    public static void getSupplierInfo(XCallBack xCallBack, String supplierId) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("supplierId", supplierId);


        HttpCenter.getInstance().postWithParams(request_get_supplier, params, xCallBack, request_get_supplier_mark);
    }

    /**
     * 删除子账号
     */
    private static String channel_delete_supplier_member = "/app/team/delSuppTeam";
    protected static final String request_delete_supplier_member = "https://api.service.example:8098" + channel_delete_supplier_member;
    public static void deleteSupplierMember(XCallBack xCallBack, String id, String supplierId) {
        // Both id and supplierId come from the caller; no session field is added.
        HashMap<String, Object> params = new HashMap<>();
        params.put("id", id);
        params.put("supplierId", supplierId);


        HttpCenter.getInstance().postWithParams(request_delete_supplier_member, params, xCallBack, request_delete_supplier_member_mark);
    }

    /**
     * 升级为管理员
     */
    private static String channel_change_supplier_admin = "/app/team/changeAdmin";
    protected static final String request_change_supplier_admin = "https://api.service.example:8098" + channel_change_supplier_admin;
    /**
     * The caller gives the target member as nuid and the supplierId, and the current user's
     * MyApplication.userId is added as uid when the call is sent.
     */
    public static void changeSupplierMember(XCallBack xCallBack, String nuid, String supplierId) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("supplierId", supplierId);
        params.put("nuid", nuid);
        params.put("uid", MyApplication.userId);


        HttpCenter.getInstance().postWithParams(request_change_supplier_admin, params, xCallBack, request_change_supplier_admin_mark);
    }
}
