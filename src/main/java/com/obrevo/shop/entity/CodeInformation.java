package com.obrevo.shop.entity;

/**
 * Reply of /sxtx/user/qrcode/detail; status 200 means success, 5003/5004 an unusable code.
 */
public class CodeInformation {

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

    public static class DataBean {
        private String id;
        private String name;
        /** Kept as text: the screen compares it with "1" / "1.0". */
        private String discount;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getDiscount() {
            return discount;
        }
    }
}
