package com.valravel.updatelibrary.entity;

/**
 * Reply of the checkVersion request:
 * {"data": {"isNew", "isForce", "downloadUrl", "versionName", "updateContent", "message"}}, filled
 * by Gson through its fields.
 */
public class ResultEntity {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        /**
         * true when the installed version is already the newest one
         */
        private boolean isNew;
        /**
         * true when the update must be installed before the app can be used
         */
        private boolean isForce;
        private String downloadUrl;
        private String versionName;
        private String updateContent;
        private String message;

        public boolean isIsNew() {
            return isNew;
        }

        public boolean isIsForce() {
            return isForce;
        }

        public String getDownloadUrl() {
            return downloadUrl;
        }

        public String getVersionName() {
            return versionName;
        }

        public String getUpdateContent() {
            return updateContent;
        }

        public String getMessage() {
            return message;
        }
    }
}
