/*
 * A preview screen for a given list of image paths that reports which of them were edited.
 * generateStarter wraps each path in an Item and packs the list into a bundle. onCreate loads that
 * list into the pager adapter, hides the check view and starts on the first page. When the user
 * applies, sendBackResult returns source and edited path pairs for the edited items only.
 * SelectionSpec must already be initialised, or the screen cancels at once.
 */
package com.zhihu.matisse.internal.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import com.zhihu.matisse.internal.entity.Item;
import com.zhihu.matisse.internal.entity.SelectionSpec;
import com.zhihu.matisse.internal.model.SelectedItemCollection;
import com.zhihu.matisse.internal.utils.PathUtils;

import java.util.ArrayList;

public class EditPreviewActivity extends BasePreviewActivity {

	public static final String EXTRA_RESULT = "extra_result";

	/**
	 * Each path becomes an Item under the same bundle keys that onCreate reads back.
	 */
	public static Intent generateStarter(Context context, ArrayList<String> imagePaths){
		ArrayList<Item> items = new ArrayList<>();
		for (String imagePath : imagePaths) {
			items.add(new Item(imagePath));
		}
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList(SelectedItemCollection.STATE_SELECTION, items);
		Intent intent = new Intent(context, EditPreviewActivity.class);
		intent.putExtra(EXTRA_DEFAULT_BUNDLE, bundle);
		return intent;
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The early return stops the adapters and intent data below from being touched once the
		// activity is finishing.
		if (!SelectionSpec.getInstance().hasInited) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		Intent intent = getIntent();
		Bundle bundle = intent.getBundleExtra(EXTRA_DEFAULT_BUNDLE);
		// Assumes the starter bundle is present, as generateStarter provides it.
		ArrayList<Item> items = bundle.getParcelableArrayList(SelectedItemCollection.STATE_SELECTION);

		mAdapter.addAll(items);
		mAdapter.notifyDataSetChanged();
		mCheckView.setVisibility(View.GONE);

		mPreviousPos = 0;
		// The indicator strip is filled from mSelectedCollection's list, not from the items just
		// added, and the first page's item is marked as selected.
		previewIndicatorAdapter.setData(mSelectedCollection.asList(), mAdapter.getMediaItem(mPreviousPos));
	}

	@Override
	protected void sendBackResult(boolean apply) {
		if (!apply) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		ArrayList<EditPathGroup> editPaths = new ArrayList<>();
		for (int index = 0; index < mAdapter.getCount(); index++) {
			EditPathGroup pathGroup = new EditPathGroup();
			Item item = mAdapter.getMediaItem(index);
			pathGroup.srcPath = PathUtils.getPath(this,item.uri);
			pathGroup.editedPath = item.getEditedPath();
			// Items without an edited path are left out. For example, with three items where only
			// the second was edited, the result holds one pair. If nothing was edited, an empty
			// list is still returned with RESULT_OK.
			if (!TextUtils.isEmpty(pathGroup.editedPath)) {
				editPaths.add(pathGroup);
			}
		}
		Intent intent = new Intent();
		intent.putParcelableArrayListExtra(EXTRA_RESULT, editPaths);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * A parcelable pair of source and edited path. writeToParcel and the Parcel constructor must
	 * keep the same field order: srcPath, then editedPath.
	 */
	public static class EditPathGroup implements Parcelable {

		public String srcPath;
		public String editedPath;

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(this.srcPath);
			dest.writeString(this.editedPath);
		}

		public EditPathGroup() {
		}

		protected EditPathGroup(Parcel in) {
			this.srcPath = in.readString();
			this.editedPath = in.readString();
		}

		public static final Creator<EditPathGroup> CREATOR = new Creator<EditPathGroup>() {
			@Override
			public EditPathGroup createFromParcel(Parcel source) {
				return new EditPathGroup(source);
			}

			@Override
			public EditPathGroup[] newArray(int size) {
				return new EditPathGroup[size];
			}
		};
	}
}
