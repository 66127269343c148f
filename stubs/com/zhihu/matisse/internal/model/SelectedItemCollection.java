/*
 * Stand-in for the Matisse image picker library (com.zhihu.matisse, used here as the app's fork;
 * no registry serves it): only the members the app calls.
 */
package com.zhihu.matisse.internal.model;

import android.os.Bundle;

import com.zhihu.matisse.internal.entity.Item;

import java.util.ArrayList;
import java.util.List;

/** The items a screen was opened with ("state_selection" of its bundle). */
public class SelectedItemCollection {

    public static final String STATE_SELECTION = "state_selection";

    private final ArrayList<Item> mItems = new ArrayList<>();

    public void onCreate(Bundle bundle) {
        mItems.clear();
        ArrayList<Item> saved = bundle == null ? null : bundle.<Item>getParcelableArrayList(STATE_SELECTION);
        if (saved != null) {
            mItems.addAll(saved);
        }
    }

    public List<Item> asList() {
        return new ArrayList<>(mItems);
    }
}
