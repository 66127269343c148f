/*
 * Edit field that puts a clear icon in the right compound-drawable slot only while it has focus
 * and text. updateClearIcon is the single place that decides this. It runs once at init, after
 * every text change through the watcher, and on every focus change. A tap released over the right
 * padding strip empties the text, and the resulting text change hides the icon again.
 */
package com.obrevo.shop.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * EditText with a clear icon on the right. The icon shows while the field has focus and text;
 * tapping it empties the field.
 */
public class ClearEditText extends AppCompatEditText {

    private Drawable mClearDrawable;

    public ClearEditText(Context context) {
        super(context);
        init(context);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mClearDrawable = ContextCompat.getDrawable(context, android.R.drawable.ic_menu_close_clear_cancel);
        if (mClearDrawable != null) {
            // Sized like the text rather than the 48dp menu icon.
            int size = (int) (getTextSize() * 1.2f);
            mClearDrawable.setBounds(0, 0, size, size);
        }
        // Sets the initial icon state for any text already present.
        updateClearIcon();
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateClearIcon();
            }
        });
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Losing focus hides the icon even when text remains; regaining focus with text shows it
        // again.
        updateClearIcon();
    }

    /**
     * A touch released inside the right compound-drawable strip clears the text.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null) {
            int x = (int) event.getX();
            // The hit strip is the full right compound padding, icon plus padding. Example: width
            // 300 and compound padding 60 accept x from 240 to 299.
            if (x >= getWidth() - getCompoundPaddingRight() && x < getWidth()) {
                // Consumes the touch. The emptied text makes the watcher remove the icon.
                setText("");
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    private void updateClearIcon() {
        // init runs from the super constructor's setText before mClearDrawable exists.
        if (mClearDrawable == null) {
            return;
        }
        Drawable[] drawables = getCompoundDrawables();
        // Only the right slot is replaced; the left, top and bottom drawables are passed through
        // unchanged.
        Drawable right = hasFocus() && length() > 0 ? mClearDrawable : null;
        // Skipping the call when nothing changed avoids the layout request and redraw that
        // setCompoundDrawables triggers on every keystroke.
        if (drawables[2] != right) {
            setCompoundDrawables(drawables[0], drawables[1], right, drawables[3]);
        }
    }
}
