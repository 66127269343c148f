/*
 * Builds count HelperEditText cells in a horizontal row, each limited to one character, sharing
 * the width equally, with 6dp side margins. Each cell's TextWatcher moves focus forward when the
 * cell gets a character, then reports the joined text of all cells. Each cell's key listener
 * handles the delete key pressed on an empty cell. mCells is shared by every listener and every
 * public method, and all of them read or write the cells in index order.
 */
package com.obrevo.shop.view.verifyEditText;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of single-character cells (HelperEditText, 4 by default) for entering a code. Typing
 * moves to the next cell, delete on an empty cell goes back and clears the previous one. The
 * listener hears every change (inputContent) and the filled row (inputComplete).
 */
public class VerifyEditText extends LinearLayout {

    /**
     * Every constructor builds this many cells.
     */
    private static final int DEFAULT_COUNT = 4;

    public interface inputCompleteListener {
        void inputComplete(VerifyEditText v, String content);

        void inputContent(String content);
    }

    /**
     * Filled by init in index order. The listeners reach neighbouring cells through it by their
     * captured index.
     */
    private HelperEditText[] mCells;
    private inputCompleteListener mInputCompleteListener;

    public VerifyEditText(Context context) {
        super(context);
        init(context, DEFAULT_COUNT);
    }

    public VerifyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, DEFAULT_COUNT);
    }

    public VerifyEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, DEFAULT_COUNT);
    }

    private void init(Context context, int count) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // 6dp converted to pixels at the current density, for example 18 px at density 3.0.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
                getResources().getDisplayMetrics());
        mCells = new HelperEditText[count];
        for (int i = 0; i < count; i++) {
            // The loop counter is copied into a final local so that the anonymous listeners keep
            // this cell's position.
            final int index = i;
            final HelperEditText cell = new HelperEditText(context);
            cell.setGravity(Gravity.CENTER);
            cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            cell.setSingleLine(true);
            cell.setInputType(InputType.TYPE_CLASS_TEXT);
            // LengthFilter(1) holds each cell to at most one character.
            cell.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
            // Width 0 with weight 1 gives every cell an equal share of the row's width.
            LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
            params.setMargins(margin, 0, margin, 0);
            cell.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Emptying a cell leaves focus where it is, and a filled last cell keeps focus
                    // because it has no next cell.
                    if (s.length() > 0 && index < mCells.length - 1) {
                        mCells[index + 1].requestFocus();
                    }
                    // This runs on every change, including the setText("") calls made by the
                    // delete handling and by clearContent, so inputContent hears each of them.
                    notifyListener();
                }
            });
            cell.setDeleteEventListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Acts only on the key-down of delete in an empty cell that is not the first.
                    // Every other key returns false and gets normal handling, such as deleting the
                    // cell's own character.
                    if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN
                            && cell.length() == 0 && index > 0) {
                        HelperEditText previous = mCells[index - 1];
                        previous.requestFocus();
                        // The previous cell is cleared and focused; its watcher then reports the
                        // shorter content.
                        previous.setText("");
                        // Returning true consumes the key, so the empty cell does nothing more
                        // with it.
                        return true;
                    }
                    return false;
                }
            });
            mCells[i] = cell;
            addView(cell, params);
        }
    }

    public void setInputCompleteListener(inputCompleteListener listener) {
        mInputCompleteListener = listener;
    }

    /**
     * Input type of every cell, e.g. InputType.TYPE_CLASS_NUMBER.
     */
    public void setInputType(int inputType) {
        for (HelperEditText cell : mCells) {
            cell.setInputType(inputType);
        }
    }

    /**
     * The characters entered so far, in cell order.
     */
    public String getContent() {
        StringBuilder content = new StringBuilder();
        for (HelperEditText cell : mCells) {
            // A null Editable counts as an empty cell.
            content.append(cell.getText() == null ? "" : cell.getText().toString());
        }
        return content.toString();
    }

    /**
     * Empties every cell and puts the focus back on the first.
     */
    public void clearContent() {
        // Clearing runs from last to first, so the listener hears the content shrink from its end.
        // For "1234" it hears "123", "12", "1", "", whereas forward order would give "234", "34",
        // "4", "".
        for (int i = mCells.length - 1; i >= 0; i--) {
            mCells[i].setText("");
        }
        mCells[0].requestFocus();
    }

    private void notifyListener() {
        // Without a listener, nothing is collected.
        if (mInputCompleteListener == null) {
            return;
        }
        String content = getContent();
        mInputCompleteListener.inputContent(content);
        // inputComplete fires only when the joined length equals the cell count, that is, when
        // every cell holds one character. With 4 cells holding "12" and two empty cells, the
        // length is 2 and only inputContent is called.
        if (content.length() == mCells.length) {
            mInputCompleteListener.inputComplete(this, content);
        }
    }
}
