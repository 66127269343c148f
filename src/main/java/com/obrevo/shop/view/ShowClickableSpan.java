/*
 * Clickable span that draws its text in one fixed color and picks its click action from substrings
 * of the text it was built with.
 */
package com.obrevo.shop.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.obrevo.shop.activity.WebViewActivity;

import java.util.HashMap;

public class ShowClickableSpan extends ClickableSpan {
    String text;
    Context context;

    public ShowClickableSpan(String text, Context context) {
        this.text = text;
        this.context = context;
    }

    /**
     * Overrides the base drawing without calling super, so only the color is applied and the
     * default link underline is not drawn.
     */
    @Override
    public void updateDrawState(TextPaint ds) {
        //设置文字颜色
        ds.setColor(Color.parseColor("#317ce6"));
    }

    @Override
    public void onClick(@NonNull View widget) {
        // A null text makes the click do nothing.
        if (text == null) {
            return;
        } else if (text.contains("盛商通")) {
            // The first matching substring wins: its text opens the web view activity with a fixed
            // page passed under the "url" extra, and later checks are skipped.
            Intent intent = new Intent(context, WebViewActivity.class);
            intent.putExtra("url", "https://agreement.example/sst_user_protocol.html");
            context.startActivity(intent);
        } else if (text.contains("隐私")) {
            HashMap<String, String> params = new HashMap<>();
            params.put("hasHeader", "1");
        }
    }
}
