/*
 * Binds each order row: order id, business type name, amount, phone and transaction time. It also
 * sets a payment-result label chosen from the status string. The row's contact view is registered
 * as a child click target, so the screen using this adapter receives those taps through the
 * adapter's item-child click listener.
 */
package com.obrevo.shop.adapter;

import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.obrevo.shop.R;
import com.obrevo.shop.entity.OrderEntity;

import java.util.List;

public class OrderAdapter extends BaseQuickAdapter<OrderEntity.ListBean, BaseViewHolder> {

    public OrderAdapter(@LayoutRes int layoutResId, @Nullable List<OrderEntity.ListBean> data) {
        super(layoutResId, data);
    }

    public OrderAdapter(@Nullable List<OrderEntity.ListBean> data) {
        super(data);
    }

    public OrderAdapter(@LayoutRes int layoutResId) {
        super(layoutResId);
    }

    @Override
    protected void convert(BaseViewHolder holder, OrderEntity.ListBean bean) {
        try {
            holder.setText(R.id.order_item_order_no, bean.getOrderId());
            holder.setText(R.id.order_item_tv_qrcode, bean.getBizTypeName());
            holder.setText(R.id.order_item_tv_pay_money, bean.getAmount());
            holder.setText(R.id.order_item_tv_phone, bean.getPhone());
            holder.setText(R.id.order_item_tv_pay_time, bean.getTransDate());
            // Status is compared as exact strings in this order: "-7", "-5", "-2", "2", "3", each
            // mapped to one fixed label. A null status throws here, and the catch only logs it.
            if (bean.getStatus().equals("-7")) {
                holder.setText(R.id.order_item_tv_pay_result, "退款失败");
            } else if (bean.getStatus().equals("-5")) {
                holder.setText(R.id.order_item_tv_pay_result, "退款完成");
            } else if (bean.getStatus().equals("-2")) {
                holder.setText(R.id.order_item_tv_pay_result, "确认退款中");
            } else if (bean.getStatus().equals("2")) {
                holder.setText(R.id.order_item_tv_pay_result, "已支付完成");
            } else if (bean.getStatus().equals("3")) {
                holder.setText(R.id.order_item_tv_pay_result, "已完成");
            } else {
                // Any other status shows no label, not the one of the order the row showed before.
                holder.setText(R.id.order_item_tv_pay_result, "");
            }
            // This runs after the label, so an exception in the status checks skips the click
            // registration for that row.
            holder.addOnClickListener(R.id.order_item_contact);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
