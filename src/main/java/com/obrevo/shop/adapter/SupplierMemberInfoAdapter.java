/*
 * Binds one team member row per supplier role: phone, post, and two badges, one for admin and one
 * for the current user.
 */
package com.obrevo.shop.adapter;

import android.support.annotation.Nullable;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.obrevo.shop.R;
import com.obrevo.shop.entity.SwitchSupplierInfoEntity;

import java.util.List;

public class SupplierMemberInfoAdapter extends BaseQuickAdapter<SwitchSupplierInfoEntity.DataBean.UserSupplierRolesBean, BaseViewHolder> {

    public SupplierMemberInfoAdapter(int layoutResId, @Nullable List<SwitchSupplierInfoEntity.DataBean.UserSupplierRolesBean> data) {
        super(layoutResId, data);
    }

    public SupplierMemberInfoAdapter(@Nullable List<SwitchSupplierInfoEntity.DataBean.UserSupplierRolesBean> data) {
        super(data);
    }

    public SupplierMemberInfoAdapter(int layoutResId) {
        super(layoutResId);
    }

    @Override
    protected void convert(BaseViewHolder holder, SwitchSupplierInfoEntity.DataBean.UserSupplierRolesBean bean) {
        // Only the value 1 shows the admin badge; any other number hides it with GONE, which also
        // removes its space from the layout.
        if (bean.getIsAdmin() == 1) {
            holder.getView(R.id.item_team_person_tv_admin).setVisibility(View.VISIBLE);
        } else {
            holder.getView(R.id.item_team_person_tv_admin).setVisibility(View.GONE);
        }
        // The same rule applies to the current-user badge. Both badges are set on every bind, so
        // recycled rows don't keep an earlier member's badges.
        if (bean.getIsMe() == 1) {
            holder.getView(R.id.item_team_person_tv_me).setVisibility(View.VISIBLE);
        } else {
            holder.getView(R.id.item_team_person_tv_me).setVisibility(View.GONE);
        }
        // There is no try/catch here, so a failing setter throws out of convert.
        holder.setText(R.id.item_team_person_tv_phone, bean.getPhone());
        holder.setText(R.id.item_team_person_tv_position, bean.getPost());
    }
}
