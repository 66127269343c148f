package com.obrevo.shop.entity;

import java.util.List;

/**
 * Reply of /sxtx/user/qrcode/list: one page of QR codes and the total count.
 */
public class QrcodeEntity {

    private int count;
    private List<ListBean> list;

    public int getCount() {
        return count;
    }

    public List<ListBean> getList() {
        return list;
    }

    public static class ListBean {
        private String id;
        private String name;
        /** 1.0 means no discount; 0.8 is shown as "8.0折". */
        private double discount;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public double getDiscount() {
            return discount;
        }
    }
}
