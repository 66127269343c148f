/*
 * A RecyclerView adapter for a strip of thumbnails, each wrapped with a selected flag that toggles
 * an overlay. Callers keep it in step with the pager: setData and addItem append, removeItem drops
 * an entry, and onPageSelected moves the mark and returns the position to scroll to. onEditedItem
 * copies a new edited path in. Every lookup matches entries by Uri. A tap only reports the Uri to
 * the listener and leaves the selection to the caller.
 */
package com.zhihu.matisse.internal.ui.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zhihu.matisse.R;
import com.zhihu.matisse.internal.entity.Item;
import com.zhihu.matisse.internal.entity.SelectionSpec;
import com.zhihu.matisse.internal.utils.UIUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PreviewIndicatorAdapter extends RecyclerView.Adapter<PreviewIndicatorAdapter.ViewHolder> {

	private OnItemSelectedListener onItemSelectedListener;

	private Context context;

	private List<ItemWrap> items;

	private int size;

	public PreviewIndicatorAdapter(Context context) {
		this.context =context;
		items = new ArrayList<>();
		// One pixel size, converted from 100dp, is used as both the width and the height when each
		// thumbnail is loaded.
		size = UIUtils.dp2px(100f);
	}

	/**
	 * Appends the items and marks the one matching {@code selectedItem}.
	 *
	 * @return position of the selected item, or -1 if none matches
	 */
	public int setData(List<Item> list, Item selectedItem) {
		// Existing entries are kept, so the returned index equals the adapter position only when
		// the adapter started empty. For example, with 2 existing entries and a match at list
		// index 1, this returns 1 while the thumbnail sits at position 3. selectedItem must not be
		// null.
		int selectedPos = -1;
		for (int i = 0; i < list.size(); i++) {
			Item item = list.get(i);
			ItemWrap wrap = new ItemWrap(item, selectedItem.uri.equals(item.uri));
			if (wrap.selected) {
				selectedPos = i;
			}
			items.add(wrap);
		}
		notifyDataSetChanged();
		return selectedPos;
	}

	public void addItem(Item item){
		Iterator<ItemWrap> iterator = items.iterator();
		// Clears every flag so that only the appended item is marked.
		while (iterator.hasNext()) {
			iterator.next().selected = false;
		}
		items.add(new ItemWrap(item, true));
		notifyDataSetChanged();
	}

	public void removeItem(Item item){
		for (int i = 0; i < items.size(); i++) {
			ItemWrap wrap = items.get(i);
			// Only the first entry with a matching Uri is removed. If none matches, the list is
			// unchanged but still refreshed.
			if (wrap.item.uri.equals(item.uri)){
				items.remove(wrap);
				break;
			}
		}
		notifyDataSetChanged();
	}

	public int onPageSelected(Item item) {
		int selectedPos = -1;
		for (int i = 0; i < items.size(); i++) {
			ItemWrap wrap = items.get(i);
			// Every flag is rewritten. If several entries share the Uri, all are marked and the
			// last one's index is returned. With no match, all are cleared and -1 is returned.
			wrap.selected = wrap.item.uri.equals(item.uri);
			if (wrap.selected) {
				selectedPos = i;
			}
		}
		notifyDataSetChanged();
		return selectedPos;
	}

	public void onEditedItem(Item item){
		for (ItemWrap wrap : items) {
			if (wrap.item.uri.equals(item.uri)){
				// Writes onto the adapter's own Item, which may be a different object from the
				// argument; only the first match is updated.
				wrap.item.setEditedPath(item.getEditedPath());
				break;
			}
		}
		notifyDataSetChanged();
	}

	@NonNull
	@Override
	public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(context).inflate(R.layout.item_preview_indicator,parent,false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
		final ItemWrap wrap = items.get(position);
		holder.selOverlay.setVisibility(wrap.selected ? View.VISIBLE : View.GONE);
		SelectionSpec.getInstance().imageEngine.loadImage(context,size,size,holder.imageView,wrap.item.getContentUri());
		// The click handler reads the listener at click time, so a listener set after binding
		// still receives taps.
		holder.imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onItemSelectedListener != null) {
					onItemSelectedListener.onItemSelected(wrap.item.uri);
				}
			}
		});
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
		this.onItemSelectedListener = onItemSelectedListener;
	}

	public interface OnItemSelectedListener {
		void onItemSelected(Uri uri);
	}

	static class ViewHolder extends RecyclerView.ViewHolder {

		private ImageView imageView;
		private View selOverlay;

		ViewHolder(@NonNull View itemView) {
			super(itemView);
			imageView = itemView.findViewById(R.id.image_view);
			selOverlay = itemView.findViewById(R.id.sel_overlay);
		}
	}

	class ItemWrap {
		Item item;
		boolean selected;

		ItemWrap(Item item, boolean selected) {
			this.item = item;
			this.selected = selected;
		}
	}
}
