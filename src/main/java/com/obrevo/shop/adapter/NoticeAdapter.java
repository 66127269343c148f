/*
 * Binds each home-screen notice's title, abstract and publish date to a notice list row;
 * BaseQuickAdapter handles inflation and recycling.
 */
package com.obrevo.shop.adapter;

import android.support.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.obrevo.shop.R;
import com.obrevo.shop.entity.HomeDataEntity;

import java.util.List;

/**
 * The constructors forward the layout id and data unchanged to BaseQuickAdapter.
 */
public class NoticeAdapter extends BaseQuickAdapter<HomeDataEntity.DataBean.NoticeListBean, BaseViewHolder> {


    public NoticeAdapter(int layoutResId, @Nullable List<HomeDataEntity.DataBean.NoticeListBean> data) {
        super(layoutResId, data);
    }

    public NoticeAdapter(@Nullable List<HomeDataEntity.DataBean.NoticeListBean> data) {
        super(data);
    }

    public NoticeAdapter(int layoutResId) {
        super(layoutResId);
    }

    @Override
    protected void convert(BaseViewHolder holder, HomeDataEntity.DataBean.NoticeListBean bean) {
        // A failure is logged and skipped instead of propagating out of convert, so one bad item
        // leaves its row partly filled.
        try {
            holder.setText(R.id.item_notice_list_tv_title, bean.getNoticeTitle());
            holder.setText(R.id.item_notice_list_tv_abstract, bean.getNoticeAbstract());
            holder.setText(R.id.item_notice_list_tv_date, bean.getPublishDate());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
