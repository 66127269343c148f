package com.obrevo.shop.entity;

/**
 * Reply of the new logins (/loginPw, /loginCode, /loginLocalPhoneV2); code 0 means success. Saved
 * as raw JSON under "newloginInfo" by SPUtil.saveNewLoginInfo.
 */
public class NewLoginEntity {

    private int code;
    private String msg;
    private DataBean data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String phone;
        private String token;
        private String merchId;

        public String getPhone() {
            return phone;
        }

        public String getToken() {
            return token;
        }

        public String getMerchId() {
            return merchId;
        }
    }
}
