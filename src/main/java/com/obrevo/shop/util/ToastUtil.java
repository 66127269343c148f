/*
 * Shows a short toast, centred vertically, using the custom toast_layout view.
 */
package com.obrevo.shop.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.obrevo.shop.R;

public class ToastUtil {
    public static void show(Context context, String toastText) {
        // Null text shows nothing, but an empty string still shows an empty toast.
        if (toastText == null)
            return;
        Toast toast = new Toast(context);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        // Inflated with a null root because the toast supplies the view's parent when it is shown.
        View view = LayoutInflater.from(context).inflate(R.layout.toast_layout, null);
        TextView tv = view.findViewById(R.id.toast_layout_tv_text);
        tv.setText(toastText);
        toast.setView(view);
        toast.show();
    }


}
