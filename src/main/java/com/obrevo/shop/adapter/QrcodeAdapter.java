/*
 * Binds each QR code entry's name and discount, and draws a 200 by 200 pixel QR bitmap encoding
 * the entry id into the row's image view.
 */
package com.obrevo.shop.adapter;

import android.graphics.Bitmap;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.obrevo.shop.R;
import com.obrevo.shop.entity.QrcodeEntity;
import com.xys.libzxing.zxing.encoding.EncodingUtils;

import java.util.List;

public class QrcodeAdapter extends BaseQuickAdapter<QrcodeEntity.ListBean, BaseViewHolder> {


    public QrcodeAdapter(@LayoutRes int layoutResId, @Nullable List<QrcodeEntity.ListBean> data) {
        super(layoutResId, data);
    }

    public QrcodeAdapter(@Nullable List<QrcodeEntity.ListBean> data) {
        super(data);
    }

    public QrcodeAdapter(@LayoutRes int layoutResId) {
        super(layoutResId);
    }

    @Override
    protected void convert(BaseViewHolder holder, QrcodeEntity.ListBean bean) {
        try {
            holder.setText(R.id.item_qrcode_tv_name, bean.getName());
            // A discount of exactly 1.0 shows the no-discount label; any other value is multiplied
            // by 10 and shown with the suffix, e.g. 0.8 gives "8.0折".
            holder.setText(R.id.item_qrcode_tv_discount, bean.getDiscount() == 1.0 ? "无折扣" : bean.getDiscount() * 10 + "折");
            // The bitmap is rebuilt on every bind, including when a recycled row scrolls back into
            // view.
            Bitmap bitmap = EncodingUtils.createQRCode(bean.getId() + "", 200, 200, null);
            ImageView imageView = holder.getView(R.id.item_qrcode_iv_qrcode);
            imageView.setImageBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
