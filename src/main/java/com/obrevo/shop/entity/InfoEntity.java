/*
 * Read-only holder for the message list reply: a code plus a list of messages, each with a title,
 * content and push date.
 */
package com.obrevo.shop.entity;

import java.util.List;

/**
 * Reply of /app/team/userMessageList: one page of the user's messages; code 0 means success.
 */
public class InfoEntity {

    private int code;
    private List<DataBean> data;

    public int getCode() {
        return code;
    }

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private String title;
        private String content;
        /**
         * Kept as text exactly as the server sends it; no date parsing happens here.
         */
        private String pushDate;

        public String getTitle() {
            return title;
        }

        public String getContent() {
            return content;
        }

        public String getPushDate() {
            return pushDate;
        }
    }
}
