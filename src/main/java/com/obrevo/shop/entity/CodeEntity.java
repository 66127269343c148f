/*
 * Read-only holder for the lookup reply; it has no setters, so its fields are filled by the JSON
 * parsing that creates it.
 */
package com.obrevo.shop.entity;

/**
 * Reply of the scanned-code lookup (/sxtx/loginWeb); status 200 means the code is known.
 */
public class CodeEntity {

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
     * The two names a known code carries; read them only after status is 200.
     */
    public static class DataBean {
        private String codeName;
        private String merchName;

        public String getCodeName() {
            return codeName;
        }

        public String getMerchName() {
            return merchName;
        }
    }
}
