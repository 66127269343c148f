/*
 * Shows a bottom sheet grid of share targets built from a WebConfig.Share by
 * ShareItem.generateItems. Tapping a target passes its ShareItem to the listener and then closes
 * the sheet, and the cancel view only closes it. The adapter reads the listener field when a tap
 * happens, so setOnItemClickListener can be called after construction. In landscape the grid gets
 * six columns; in portrait it keeps the count from the layout.
 */
package com.zalrevio.library_webview.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrevio.library_webview.R;
import com.zalrevio.library_webview.bean.ShareItem;
import com.zalrevio.library_webview.bean.WebConfig;

import java.util.List;

public class ShareDialog extends BottomSheetDialog {

    /**
     * May stay null, in which case taps only dismiss the dialog.
     */
    private OnItemClickListener mOnItemClickListener;

    private class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder> {

        /**
         * Built once in the constructor; a null list shows an empty grid through getItemCount.
         */
        private List<ShareItem> items;

        Adapter(WebConfig.Share share) {
            this.items = ShareItem.generateItems(share);
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The row is inflated with attachToRoot false because RecyclerView adds the row to the
            // parent itself.
            return new ViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.item_web_share, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // Declared final so the click listener below captures this row's item rather than a
            // later position.
            final ShareItem item = items.get(position);
            holder.mIcon.setImageResource(item.getIconRes());
            holder.mText.setText(item.getText());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(item);
                    }
                    // Runs after the listener, even when no listener is set, so any tap always
                    // closes the sheet.
                    ShareDialog.this.dismiss();
                }
            });
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        /**
         * Looks up the icon and text views once per row, so binding a recycled row skips the
         * lookups.
         */
        class ViewHolder extends RecyclerView.ViewHolder {

            ImageView mIcon;
            TextView mText;

            ViewHolder(@NonNull View itemView) {
                super(itemView);
                mIcon = itemView.findViewById(R.id.icon);
                mText = itemView.findViewById(R.id.text);
            }
        }

    }

    public ShareDialog(@NonNull final Context context, WebConfig.Share share) {
        super(context);
        // Inflated with a null parent because setContentView places the view inside the dialog's
        // own sheet container.
        View sheetView = LayoutInflater
                .from(context).inflate(R.layout.layout_dialog_share, null, false);
        setContentView(sheetView);

        // The parent exists only after setContentView, so this line must come after it; the parent
        // is the sheet container that BottomSheetBehavior drives.
        BottomSheetBehavior behavior = BottomSheetBehavior.from((View) sheetView.getParent());
        // The collapsed sheet shows half the screen height; for example, a 1920 px tall display
        // peeks 960 px.
        behavior.setPeekHeight(context.getResources().getDisplayMetrics().heightPixels / 2);

        // The lookup runs on the dialog's content, and a layout without this id is skipped instead
        // of failing.
        RecyclerView mRecycleView = findViewById(R.id.recycle_view);
        if (mRecycleView != null) {
            if (context.getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE) {
                RecyclerView.LayoutManager layoutManager = mRecycleView.getLayoutManager();
                // The span count changes only when the layout has already set a GridLayoutManager;
                // any other manager is left as it is.
                if (layoutManager instanceof GridLayoutManager) {
                    ((GridLayoutManager) layoutManager).setSpanCount(6);
                }
            }
            mRecycleView.setAdapter(new Adapter(share));
        }

        // The cancel view is optional in the layout; when it exists, it closes the sheet without
        // notifying the listener.
        View cancelView = findViewById(R.id.cancel);
        if (cancelView != null) {
            cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShareDialog.this.dismiss();
                }
            });
        }
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(ShareItem shareItem);
    }
}
