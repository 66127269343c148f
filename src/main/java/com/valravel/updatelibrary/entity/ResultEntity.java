package com.valravel.updatelibrary.entity;

/**
 * Reply of the checkVersion request:
 * {"data": {"isNew", "isForce", "downloadUrl", "versionName", "updateContent", "message"}}.
 * Setters are kept so that setter-based JSON mappers fill it as well as field-based ones.
 */
public class ResultEntity {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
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

        public void setIsNew(boolean isNew) {
            this.isNew = isNew;
        }

        public boolean isIsForce() {
            return isForce;
        }

        public void setIsForce(boolean isForce) {
            this.isForce = isForce;
        }

        public String getDownloadUrl() {
            return downloadUrl;
        }

        public void setDownloadUrl(String downloadUrl) {
            this.downloadUrl = downloadUrl;
        }

        public String getVersionName() {
            return versionName;
        }

        public void setVersionName(String versionName) {
            this.versionName = versionName;
        }

        public String getUpdateContent() {
            return updateContent;
        }

        public void setUpdateContent(String updateContent) {
            this.updateContent = updateContent;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }
}
