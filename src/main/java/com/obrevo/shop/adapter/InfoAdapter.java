/*
 * Binds each InfoEntity.DataBean's title, content and push date to the three text views of an info
 * list row.
 */
package com.obrevo.shop.adapter;

import android.support.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.obrevo.shop.R;
import com.obrevo.shop.entity.InfoEntity;

import java.util.List;

/**
 * The constructors only forward the layout and initial data to BaseQuickAdapter.
 */
public class InfoAdapter extends BaseQuickAdapter<InfoEntity.DataBean, BaseViewHolder> {


    public InfoAdapter(int layoutResId, @Nullable List<InfoEntity.DataBean> data) {
        super(layoutResId, data);
    }

    public InfoAdapter(@Nullable List<InfoEntity.DataBean> data) {
        super(data);
    }

    public InfoAdapter(int layoutResId) {
        super(layoutResId);
    }

    @Override
    protected void convert(BaseViewHolder holder, InfoEntity.DataBean bean) {
        // An exception from any setter is printed and swallowed, so the row keeps whatever text
        // was set before the failure.
        try {
            holder.setText(R.id.item_info_list_tv_title, bean.getTitle());
            holder.setText(R.id.item_info_list_tv_content, bean.getContent());
            holder.setText(R.id.item_info_list_tv_date, bean.getPushDate());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
