package com.obrevo.shop.entity;

import java.util.List;

/**
 * Reply of /sxtx/user/shop/rscoin/list: one page of orders, the total row count and the total
 * amount. A missing list means the session has expired.
 */
public class OrderEntity {

    private int count;
    private String totalAmount;
    private List<ListBean> list;

    public int getCount() {
        return count;
    }

    public String getTotalAmount() {
        return totalAmount;
    }

    public List<ListBean> getList() {
        return list;
    }

    /**
     * All fields are text, so BaseViewHolder.setText takes the CharSequence overload.
     */
    public static class ListBean {
        private String orderId;
        private String bizTypeName;
        private String amount;
        private String phone;
        private String transDate;
        private String status;

        public String getOrderId() {
            return orderId;
        }

        public String getBizTypeName() {
            return bizTypeName;
        }

        public String getAmount() {
            return amount;
        }

        public String getPhone() {
            return phone;
        }

        public String getTransDate() {
            return transDate;
        }

        public String getStatus() {
            return status;
        }
    }
}
