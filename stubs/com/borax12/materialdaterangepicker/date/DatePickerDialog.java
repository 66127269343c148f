/*
 * Stand-in for the MaterialDateRangePicker library (com.borax12.materialdaterangepicker, not
 * served by any registry): only the members this app calls. The dialog is built in code from two
 * android.widget.DatePicker pages (start and end), switched by two title buttons.
 */
package com.borax12.materialdaterangepicker.date;

import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Date range dialog: the start and the end date are picked on two pages (title buttons switch
 * between them); OK reports both dates to the OnDateSetListener and closes the dialog, Cancel
 * closes it. Both pages start at the date given to newInstance. Months are 0-based, as in
 * Calendar.
 */
public class DatePickerDialog extends DialogFragment {

    /** Receives the picked range (months 0-based). */
    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth,
                       int yearEnd, int monthOfYearEnd, int dayOfMonthEnd);
    }

    private OnDateSetListener mCallBack;
    private int mYear;
    private int mMonth;
    private int mDay;
    private String mStartTitle = "Start";
    private String mEndTitle = "End";
    private int mAccentColor = Color.parseColor("#009688");
    private boolean mAutoHighlight;

    private DatePicker mStartPicker;
    private DatePicker mEndPicker;
    private Button mStartTab;
    private Button mEndTab;

    public DatePickerDialog() {
        // needed by the framework
    }

    public static DatePickerDialog newInstance(OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.mCallBack = callBack;
        dialog.mYear = year;
        dialog.mMonth = monthOfYear;
        dialog.mDay = dayOfMonth;
        return dialog;
    }

    public void setStartTitle(String startTitle) {
        mStartTitle = startTitle;
    }

    public void setEndTitle(String endTitle) {
        mEndTitle = endTitle;
    }

    /** Colour of the selected page's title and of the buttons. */
    public void setAccentColor(int accentColor) {
        mAccentColor = accentColor;
    }

    /** When on, the days of the picked range are the highlighted days. */
    public void setAutoHighlight(boolean autoHighlight) {
        mAutoHighlight = autoHighlight;
    }

    /**
     * The highlighted days: with auto highlight on, every day from the start to the end date
     * picked so far (in order, either way round); otherwise none.
     */
    public Calendar[] getHighlightedDays() {
        if (!mAutoHighlight) {
            return new Calendar[0];
        }
        Calendar start = pickedDate(mStartPicker);
        Calendar end = pickedDate(mEndPicker);
        if (start.after(end)) {
            Calendar t = start;
            start = end;
            end = t;
        }
        List<Calendar> days = new ArrayList<>();
        for (Calendar day = (Calendar) start.clone(); !day.after(end); day.add(Calendar.DAY_OF_MONTH, 1)) {
            days.add((Calendar) day.clone());
        }
        return days.toArray(new Calendar[0]);
    }

    private Calendar pickedDate(DatePicker picker) {
        Calendar c = Calendar.getInstance();
        c.clear();
        if (picker != null) {
            c.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
        } else {
            c.set(mYear, mMonth, mDay);
        }
        return c;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout tabs = new LinearLayout(context);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        mStartTab = button(context, mStartTitle);
        mEndTab = button(context, mEndTitle);
        tabs.addView(mStartTab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        tabs.addView(mEndTab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(tabs, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mStartPicker = new DatePicker(context);
        mEndPicker = new DatePicker(context);
        mStartPicker.updateDate(mYear, mMonth, mDay);
        mEndPicker.updateDate(mYear, mMonth, mDay);
        root.addView(mStartPicker, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0f));
        root.addView(mEndPicker, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0f));
        ((LinearLayout.LayoutParams) mStartPicker.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
        ((LinearLayout.LayoutParams) mEndPicker.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;

        LinearLayout actions = new LinearLayout(context);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.END);
        // The Cancel and OK labels are fixed Chinese text in this stub, while the library takes
        // its button labels from its own string resources.
        Button cancel = button(context, "取消");
        Button ok = button(context, "确定");
        cancel.setTextColor(mAccentColor);
        ok.setTextColor(mAccentColor);
        actions.addView(cancel);
        actions.addView(ok);
        root.addView(actions, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mStartTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(true);
            }
        });
        mEndTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(false);
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallBack != null) {
                    mCallBack.onDateSet(DatePickerDialog.this,
                            mStartPicker.getYear(), mStartPicker.getMonth(), mStartPicker.getDayOfMonth(),
                            mEndPicker.getYear(), mEndPicker.getMonth(), mEndPicker.getDayOfMonth());
                }
                dismiss();
            }
        });
        showPage(true);
        return root;
    }

    private static Button button(Context context, String text) {
        Button button = new Button(context);
        button.setText(text);
        button.setBackgroundColor(Color.TRANSPARENT);
        return button;
    }

    private void showPage(boolean start) {
        mStartPicker.setVisibility(start ? View.VISIBLE : View.GONE);
        mEndPicker.setVisibility(start ? View.GONE : View.VISIBLE);
        mStartTab.setTextColor(start ? mAccentColor : Color.GRAY);
        mEndTab.setTextColor(start ? Color.GRAY : mAccentColor);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mStartPicker = null;
        mEndPicker = null;
        mStartTab = null;
        mEndTab = null;
    }
}
