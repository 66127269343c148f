/*
 * A bottom dialog that lets the user choose how a code is sent: by SMS, by phone, or cancel. Each
 * send option calls the matching listener method, if a listener is set, and then dismisses the
 * dialog. Cancel only dismisses. The listener is passed in through its setter.
 */
package com.obrevo.shop.view;

import android.content.Context;
import android.view.View;

import com.obrevo.shop.R;

import me.shaohui.bottomdialog.BaseBottomDialog;

public class GetCodeTypeDialog extends BaseBottomDialog {

    private Context mContext;
    private GetCodeTypeDialogListener mGetCodeTypeDialogListener;

    /**
     * 设置上下文
     * @param context
     */
    public void setContext(Context context){
        this.mContext=context;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.get_code_type;
    }

    @Override
    public void bindView(View view) {


        view.findViewById(R.id.act_bind_code_tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        view.findViewById(R.id.get_code_type_tv_send_sms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The null check lets the dialog work without a listener; it is dismissed either
                // way.
                if (mGetCodeTypeDialogListener != null){
                    mGetCodeTypeDialogListener.onSendSMS();
                }
                dismiss();
            }
        });

        view.findViewById(R.id.get_code_type_tv_send_phone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mGetCodeTypeDialogListener != null){
                    mGetCodeTypeDialogListener.onSendPhone();
                }
                dismiss();
            }
        });

    }

    public void setGetCodeTypeDialogListener(GetCodeTypeDialogListener getCodeTypeDialogListener) {
        this.mGetCodeTypeDialogListener = getCodeTypeDialogListener;
    }

    /**
     * Its methods run before the dialog dismisses, one per send option.
     */
    public interface GetCodeTypeDialogListener{
        void onSendSMS();
        void onSendPhone();
    }
}
