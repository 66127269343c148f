/*
 * Stand-in for QMUI Android 1.x's com.qmuiteam.qmui.widget.dialog.QMUITipDialog (the served
 * QMUI needs the AndroidX tree): only the members this app calls.
 */
package com.qmuiteam.qmui.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** A small dark rounded dialog with an icon (a spinner for loading) and a tip word below it. */
public class QMUITipDialog extends Dialog {

    public QMUITipDialog(Context context) {
        super(context);
    }

    public static class Builder {
        public static final int ICON_TYPE_NOTHING = 0;
        public static final int ICON_TYPE_LOADING = 1;

        private final Context context;
        private int iconType = ICON_TYPE_NOTHING;
        private CharSequence tipWord;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setIconType(int iconType) {
            this.iconType = iconType;
            return this;
        }

        public Builder setTipWord(CharSequence tipWord) {
            this.tipWord = tipWord;
            return this;
        }

        public QMUITipDialog create() {
            QMUITipDialog dialog = new QMUITipDialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            int padding = dp(20);
            LinearLayout content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setGravity(Gravity.CENTER);
            content.setPadding(padding, padding, padding, padding);
            content.setMinimumWidth(dp(120));
            GradientDrawable background = new GradientDrawable();
            background.setColor(0xE6000000);
            background.setCornerRadius(dp(12));
            content.setBackground(background);

            // Only ICON_TYPE_LOADING draws an icon in this stub. The real QMUI builder also
            // defines success, fail and info icon types and draws an icon for each of them. Here
            // those types are not defined, so any value other than loading shows just the tip
            // word.
            if (iconType == ICON_TYPE_LOADING) {
                ProgressBar spinner = new ProgressBar(context);
                spinner.setIndeterminate(true);
                content.addView(spinner, new LinearLayout.LayoutParams(dp(32), dp(32)));
            }
            if (!TextUtils.isEmpty(tipWord)) {
                TextView word = new TextView(context);
                word.setText(tipWord);
                word.setTextColor(Color.WHITE);
                word.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                word.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                if (iconType == ICON_TYPE_LOADING) {
                    params.topMargin = dp(12);
                }
                content.addView(word, params);
            }
            dialog.setContentView(content);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setDimAmount(0f);
            }
            return dialog;
        }

        private int dp(int value) {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                    context.getResources().getDisplayMetrics());
        }
    }
}
