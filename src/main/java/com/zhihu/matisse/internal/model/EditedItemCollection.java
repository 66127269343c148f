/*
 * Holds a map from each item's Uri to the path of its edited file and carries it through saved
 * instance state. onCreate must run first, because putAll, getPath and the getters use the map
 * without a null check. Only put skips quietly when the map is missing.
 */
package com.zhihu.matisse.internal.model;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.zhihu.matisse.internal.entity.Item;

import java.util.HashMap;

public class EditedItemCollection {

	public static final String STATE_EDIT_ITEMS = "state_edit_items";

	private HashMap<Uri, String> mItems;
	private Context mContext;

	public EditedItemCollection(Context context) {
		mContext = context;
	}

	public void onCreate(Bundle saveInstances) {
		if (saveInstances == null) {
			mItems = new HashMap<>();
		} else {
			// A saved bundle without this key still yields a usable empty map in the null check
			// below.
			mItems = (HashMap<Uri, String>) saveInstances.getSerializable(STATE_EDIT_ITEMS);
			if (mItems == null) {
				mItems = new HashMap<>();
			}
		}
	}

	public void onSaveInstanceState(Bundle outState) {
		outState.putSerializable(STATE_EDIT_ITEMS, mItems);
	}

	public void put(Item item, String editedPath) {
		if (mItems != null) {
			mItems.put(item.uri, editedPath);
		}
	}

	public void putAll(HashMap<Uri, String> items) {
		// Replaces the whole map rather than merging into it.
		mItems.clear();
		mItems.putAll(items);
	}

	public String getPath(Item item){
		return mItems.get(item.uri);
	}

	public Bundle getDataWithBundle() {
		Bundle bundle = new Bundle();
		// Uses the same key that onCreate reads, so this bundle can be passed back into onCreate
		// to restore the map.
		bundle.putSerializable(STATE_EDIT_ITEMS, mItems);
		return bundle;
	}

	public HashMap<Uri, String> getEditedItems() {
		// Returns the live map itself, so changes the caller makes show up in this collection.
		return mItems;
	}
}
