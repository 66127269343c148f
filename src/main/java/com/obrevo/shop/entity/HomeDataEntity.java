/*
 * Read-only holder for the home JSON: a code, then a data object with two lists, banners and
 * notices, each kept in reply order.
 */
package com.obrevo.shop.entity;

import java.util.List;

/**
 * The static home JSON (homeData.json): banners and notices; code 0 means success.
 */
public class HomeDataEntity {

    private int code;
    private DataBean data;

    public int getCode() {
        return code;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        /**
         * Each entry pairs an image address with a jump address; both stay strings and are not
         * checked as URLs.
         */
        private List<BannerBean> banner;
        private List<NoticeListBean> noticeList;

        public List<BannerBean> getBanner() {
            return banner;
        }

        public List<NoticeListBean> getNoticeList() {
            return noticeList;
        }

        public static class BannerBean {
            private String imageUrl;
            private String jumpUrl;

            public String getImageUrl() {
                return imageUrl;
            }

            public String getJumpUrl() {
                return jumpUrl;
            }
        }

        /**
         * Posted as a sticky event to NoticeDetailActivity.
         */
        public static class NoticeListBean {
            /**
             * Title, abstract, full text and publish date are all plain strings; publishDate is
             * not parsed into a date type.
             */
            private String noticeTitle;
            private String noticeAbstract;
            private String noticeContent;
            private String publishDate;

            public String getNoticeTitle() {
                return noticeTitle;
            }

            public String getNoticeAbstract() {
                return noticeAbstract;
            }

            public String getNoticeContent() {
                return noticeContent;
            }

            public String getPublishDate() {
                return publishDate;
            }
        }
    }
}
