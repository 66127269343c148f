/*
 * Binds supplier names in a company picker list and marks the selected supplier with a check
 * image, based on each bean's selected flag.
 */
package com.obrevo.shop.adapter;

import android.support.annotation.Nullable;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.obrevo.shop.R;
import com.obrevo.shop.entity.SwitchSupplierInfoEntity;

import java.util.List;

public class SupplierInfoAdatper extends BaseQuickAdapter<SwitchSupplierInfoEntity.DataBean.SuppliersBean, BaseViewHolder> {

    public SupplierInfoAdatper(int layoutResId, @Nullable List<SwitchSupplierInfoEntity.DataBean.SuppliersBean> data) {
        super(layoutResId, data);
    }

    public SupplierInfoAdatper(@Nullable List<SwitchSupplierInfoEntity.DataBean.SuppliersBean> data) {
        super(data);
    }

    public SupplierInfoAdatper(int layoutResId) {
        super(layoutResId);
    }

    @Override
    protected void convert(BaseViewHolder holder, SwitchSupplierInfoEntity.DataBean.SuppliersBean bean) {
        // This adapter has no try/catch, so a failure while binding propagates out of convert.
        holder.setText(R.id.item_company_pop_layout_tv_name, bean.getName());
        // Both branches set visibility explicitly, so a recycled row never keeps the check of the
        // supplier it showed before.
        if (bean.isSelected()) {
            holder.getView(R.id.item_company_pop_layout_iv_selected).setVisibility(View.VISIBLE);
        } else {
            holder.getView(R.id.item_company_pop_layout_iv_selected).setVisibility(View.GONE);
        }
    }

}
