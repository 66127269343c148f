/*
 * Stand-in for the Matisse image picker library (com.zhihu.matisse, used here as the app's fork;
 * no registry serves it): only the members the app calls.
 */
package com.zhihu.matisse.ui;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.internal.entity.Item;
import com.zhihu.matisse.internal.entity.SelectionSpec;
import com.zhihu.matisse.internal.utils.PathUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The album: a grid of the gallery's images of the chosen kinds, newest first. Tapping a cell
 * selects it (up to maxSelectable) or lets it go; "使用(n)" answers RESULT_OK with the picked
 * files' paths in the order they were picked (Matisse.obtainPathResult); back cancels.
 */
public class MatisseActivity extends AppCompatActivity {

    private final List<Item> mItems = new ArrayList<>();
    private final List<Item> mSelected = new ArrayList<>();
    private SelectionSpec mSpec;
    private RecyclerView.Adapter<CellHolder> mGridAdapter;
    private TextView mApply;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mSpec = SelectionSpec.getInstance();
        if (mSpec.hasInited && mSpec.themeId != 0) {
            setTheme(mSpec.themeId);
        }
        super.onCreate(savedInstanceState);
        if (!mSpec.hasInited) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        setRequestedOrientation(mSpec.orientation);
        loadAlbum();

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        RecyclerView grid = new RecyclerView(this);
        grid.setLayoutManager(new GridLayoutManager(this, mSpec.spanCount));
        final int cellSize = getResources().getDisplayMetrics().widthPixels / mSpec.spanCount;
        mGridAdapter = new RecyclerView.Adapter<CellHolder>() {
            @NonNull
            @Override
            public CellHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new CellHolder(MatisseActivity.this, cellSize);
            }

            @Override
            public void onBindViewHolder(@NonNull CellHolder holder, int position) {
                final Item item = mItems.get(position);
                mSpec.imageEngine.loadThumbnail(MatisseActivity.this, (int) (cellSize * mSpec.thumbnailScale),
                        new ColorDrawable(Color.LTGRAY), holder.thumbnail, item.getContentUri());
                int order = mSelected.indexOf(item);
                holder.check.setText(order < 0 ? "" : mSpec.countable ? String.valueOf(order + 1) : "✓");
                ((GradientDrawable) holder.check.getBackground()).setColor(order < 0 ? 0x66000000 : 0xFF1E88E5);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggle(item);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return mItems.size();
            }
        };
        grid.setAdapter(mGridAdapter);
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        mApply = new TextView(this);
        mApply.setGravity(Gravity.CENTER);
        mApply.setPadding(0, 32, 0, 32);
        mApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                apply();
            }
        });
        root.addView(mApply);
        setContentView(root);
        updateApply();
    }

    /** The gallery's files of the chosen mime types that exist on disk. */
    private void loadAlbum() {
        List<String> args = new ArrayList<>();
        StringBuilder selection = new StringBuilder(MediaStore.MediaColumns.MIME_TYPE + " IN (");
        for (MimeType type : mSpec.mimeTypeSet) {
            selection.append(args.isEmpty() ? "?" : ",?");
            args.add(type.toString());
        }
        selection.append(")");
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                selection.toString(), args.toArray(new String[0]), MediaStore.MediaColumns.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (path != null && new File(path).isFile()) {
                    mItems.add(new Item(path));
                }
            }
        } catch (RuntimeException e) {
            Toast.makeText(this, "无法读取相册", Toast.LENGTH_SHORT).show();
        }
    }

    private void toggle(Item item) {
        if (!mSelected.remove(item)) {
            if (mSelected.size() >= mSpec.maxSelectable) {
                Toast.makeText(this, "最多只能选择" + mSpec.maxSelectable + "张图片", Toast.LENGTH_SHORT).show();
                return;
            }
            mSelected.add(item);
        }
        mGridAdapter.notifyDataSetChanged();
        updateApply();
    }

    private void updateApply() {
        mApply.setEnabled(!mSelected.isEmpty());
        mApply.setText(mSelected.isEmpty() ? "使用" : "使用(" + mSelected.size() + ")");
    }

    private void apply() {
        ArrayList<String> paths = new ArrayList<>();
        for (Item item : mSelected) {
            paths.add(PathUtils.getPath(this, item.getContentUri()));
        }
        setResult(RESULT_OK, new Intent().putStringArrayListExtra(Matisse.EXTRA_RESULT_SELECTION_PATH, paths));
        finish();
    }

    static class CellHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final TextView check;

        CellHolder(AppCompatActivity context, int size) {
            super(new FrameLayout(context));
            FrameLayout cell = (FrameLayout) itemView;
            cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
            cell.setPadding(2, 2, 2, 2);
            thumbnail = new ImageView(context);
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cell.addView(thumbnail, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            check = new TextView(context);
            check.setGravity(Gravity.CENTER);
            check.setTextColor(Color.WHITE);
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setStroke(2, Color.WHITE);
            check.setBackground(circle);
            int side = size / 4;
            cell.addView(check, new FrameLayout.LayoutParams(side, side, Gravity.TOP | Gravity.END));
        }
    }
}
