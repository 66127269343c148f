/*
 * Read-only holder for one team member's detail reply: code and msg, plus a data object with the
 * member's contact and account fields.
 */
package com.obrevo.shop.entity;

/**
 * Reply of /app/team/getDetail: one team member; code 0 means success, 50001 session expired.
 */
public class PersonEntity {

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

    /**
     * All seven fields are strings, so the contact type and inner account stay text and are not
     * mapped to numbers or enums here.
     */
    public static class DataBean {
        private String nickName;
        private String phone;
        private String post;
        private String email;
        private String linkType;
        private String innerAccount;
        private String remark;

        public String getNickName() {
            return nickName;
        }

        public String getPhone() {
            return phone;
        }

        public String getPost() {
            return post;
        }

        public String getEmail() {
            return email;
        }

        public String getLinkType() {
            return linkType;
        }

        public String getInnerAccount() {
            return innerAccount;
        }

        public String getRemark() {
            return remark;
        }
    }
}
