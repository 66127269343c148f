package com.obrevo.shop.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.obrevo.shop.R;

@SuppressLint("AppCompatCustomView")
public class PasswordEditText extends EditText {

    //设置默认的icon图标
    private static final int ICON_PASSWORD_DEFAULT = R.mipmap.password_invisable;
    private Drawable drawablePassword;
    private Drawable drawableVisablePassword;
    private boolean isVisable = false;

    public PasswordEditText(Context context) {
        super(context);
        init(context, null);
    }

    public PasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public PasswordEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * 焦点监听
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        Drawable[] drawables = getCompoundDrawables();
        if (focused) {
            // Focus gained: the right icon is restored from the current text length and visibility
            // state.
            updatePasswordIcon();
        } else {
            // Focus lost: only the right slot is cleared; left, top and bottom drawables are
            // passed back unchanged.
            setCompoundDrawablesWithIntrinsicBounds(
                    drawables[0],//Drawable left: the Drawable to display to the left of the text
                    drawables[1],//Drawable top: the Drawable to display above the text
                    null,//Drawable right: the Drawable to display to the right of the text
                    drawables[3]);//Drawable bottom: the Drawable to display below the text
        }
    }

    /**
     * 初始化
     */
    private void init(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PasswordEditText);
        // Both lookups read the same attribute, so one styled value sets both icons; each falls
        // back to its own default only when the attribute is absent.
        int drawableId = typedArray.getResourceId(R.styleable.PasswordEditText_passwordIcon, ICON_PASSWORD_DEFAULT);
        drawablePassword = getResources().getDrawable(drawableId);
        int drawableIdVisable = typedArray.getResourceId(R.styleable.PasswordEditText_passwordIcon, R.mipmap.password_visable);
        drawableVisablePassword = getResources().getDrawable(drawableIdVisable);
        // Runs before the text watcher exists, so the initial icon matches any text already set by
        // the superclass constructor.
        updatePasswordIcon();
        typedArray.recycle();


        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit re-evaluates the icon, so emptying the field removes the toggle and
                // typing brings it back.
                updatePasswordIcon();
            }
        });
    }

    /**
     * 监听edittext内部图片点击事件
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int eventX = (int) event.getX();
            Drawable[] drawables = getCompoundDrawables();

            // A hit counts only inside the right compound padding strip, from the width minus that
            // padding up to the view width; touches on the text area fall through unchanged.
            if (eventX >= (getWidth() - getCompoundPaddingRight()) && eventX < getWidth()) {
                if (isVisable) {
                    // Going hidden: the text is masked and the right icon switches to
                    // drawablePassword; the flag and icon always change together.
                    setTransformationMethod(PasswordTransformationMethod.getInstance());
                    isVisable = false;
                    setCompoundDrawablesWithIntrinsicBounds(
                            drawables[0],//Drawable left: the Drawable to display to the left of the text
                            drawables[1],//Drawable top: the Drawable to display above the text
                            drawablePassword,//Drawable right: the Drawable to display to the right of the text
                            drawables[3]);//Drawable bottom: the Drawable to display below the text
                } else {
                    // Going shown: plain text is displayed and the right icon switches to
                    // drawableVisablePassword.
                    setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    isVisable = true;
                    setCompoundDrawablesWithIntrinsicBounds(
                            drawables[0],//Drawable left: the Drawable to display to the left of the text
                            drawables[1],//Drawable top: the Drawable to display above the text
                            drawableVisablePassword,//Drawable right: the Drawable to display to the right of the text
                            drawables[3]);//Drawable bottom: the Drawable to display below the text
                }

            }
        }
        // The event is always passed on, so cursor placement and focus still happen on the same
        // touch.
        return super.onTouchEvent(event);
    }

    /**
     * 封装update icon的方法
     */
    public void updatePasswordIcon() {
        Drawable[] drawables = getCompoundDrawables();
        // With no text the right icon is null, which also leaves no right padding to tap until
        // text is entered.
        if (length() > 0) {
            if (isVisable) {
                setCompoundDrawablesWithIntrinsicBounds(
                        drawables[0],//Drawable left: the Drawable to display to the left of the text
                        drawables[1],//Drawable top: the Drawable to display above the text
                        drawableVisablePassword,//Drawable right: the Drawable to display to the right of the text
                        drawables[3]);//Drawable bottom: the Drawable to display below the text
            } else {
                setCompoundDrawablesWithIntrinsicBounds(
                        drawables[0],//Drawable left: the Drawable to display to the left of the text
                        drawables[1],//Drawable top: the Drawable to display above the text
                        drawablePassword,//Drawable right: the Drawable to display to the right of the text
                        drawables[3]);//Drawable bottom: the Drawable to display below the text
            }
        } else {
            setCompoundDrawablesWithIntrinsicBounds(
                    drawables[0],//Drawable left: the Drawable to display to the left of the text
                    drawables[1],//Drawable top: the Drawable to display above the text
                    null,//Drawable right: the Drawable to display to the right of the text
                    drawables[3]);//Drawable bottom: the Drawable to display below the text
        }
    }

    /**
     * 切换不同的小图标
     */
    public void setPasswordIcon(@DrawableRes int resId) {
        // Only the hidden-state icon is replaced; the shown-state icon keeps what init loaded.
        drawablePassword = getResources().getDrawable(resId);
        updatePasswordIcon();
    }

}
