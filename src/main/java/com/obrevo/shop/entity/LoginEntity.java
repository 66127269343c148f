/*
 * Read-only holder for the legacy login reply: status and msg, plus a data object with the session
 * token and the merchant's profile.
 */
package com.obrevo.shop.entity;

/**
 * Reply of the legacy merchant login (/sxtx/loginApp/); status 200 means success. Saved as raw
 * JSON under "loginInfo" by SPUtil.saveLoginInfo.
 */
public class LoginEntity {

    private int status;
    private String msg;
    private DataBean data;

    public int getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }

    public DataBean getData() {
        return data;
    }

    /**
     * All eight fields are strings, merchId included, so no field is parsed into a number here.
     */
    public static class DataBean {
        private String token;
        private String merchId;
        private String merchName;
        private String merchShort;
        private String linkMan;
        private String linkTel;
        /**
         * Contact details come as plain strings with no format checks.
         */
        private String email;
        private String address;

        public String getToken() {
            return token;
        }

        public String getMerchId() {
            return merchId;
        }

        public String getMerchName() {
            return merchName;
        }

        public String getMerchShort() {
            return merchShort;
        }

        public String getLinkMan() {
            return linkMan;
        }

        public String getLinkTel() {
            return linkTel;
        }

        public String getEmail() {
            return email;
        }

        public String getAddress() {
            return address;
        }
    }
}
