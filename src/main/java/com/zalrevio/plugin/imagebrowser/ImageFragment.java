/*
 * An image page that shows the picture in a zoomable PhotoView and closes the host activity on a
 * tap. When enabled, it offers to save the picture on a long press. Saving copies the displayed
 * bitmap on a background thread and draws a watermark if the global options set one. It then
 * writes a JPEG under external storage, asks the media scanner to index it and broadcasts
 * IMAGE_SAVE_ACTION.
 */
package com.zalrevio.plugin.imagebrowser;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalrevio.core.L;
import com.zalrevio.core.util.DrawWaterMarkUtils;
import com.zalrevio.core.util.MBitmapUtils;
import com.zalrevio.core.util.ResourceUtils;
import com.zalrevio.plugin.imagebrowser.MImageBrowser.MediaObj;

import java.io.File;
import java.io.FileOutputStream;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageFragment extends BaseLoadImageFragment {

	public static final String PARAM_SAVE_ON_LONG_PRESS = "saveOnlongPress";
	protected PhotoView mPhotoView;
	private ProgressBar mProgressBar;
	private boolean saveOnlongPress;
	public static final String TAG = "ImageFragment";

	/**
	 * The long-press flag is copied from the global params at creation, so later changes to them
	 * do not affect this page.
	 */
	public static ImageFragment create(MediaObj mediaObj, int position, int total) {
		ImageFragment fragment = new ImageFragment();
		Bundle args = BaseLoadImageFragment.getBundle(mediaObj, position, total);
		args.putBoolean(PARAM_SAVE_ON_LONG_PRESS, GlobalImageBrowserParams.getInstance().isSaveOnLongPress());
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Defaults to false when the fragment was built without create.
		saveOnlongPress = getArguments().getBoolean(PARAM_SAVE_ON_LONG_PRESS, false);
	}

	@Override
	protected View onCreateMainView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View imageLayout = inflater.inflate(
				ResourceUtils.layout(getActivity(), "item_pager_image"), container, false);
		mPhotoView = imageLayout.findViewById(ResourceUtils.id(getActivity(), "image"));
		mPhotoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
			@Override
			public void onViewTap(View view, float x, float y) {
				if (mActivity != null) {
					mActivity.finish();
				}
			}
		});
		mPhotoView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (saveOnlongPress) {
					showPressLongDialog();
				}
				// Returning true consumes the long press even when saving is off.
				return true;
			}
		});
		mProgressBar = imageLayout.findViewById(ResourceUtils.id(getActivity(), "loading"));
		L.i(TAG, "onCreateView() called with: imageLayout = [" + imageLayout + "]");
		// The onAttachView hook runs only when the layout root is a RelativeLayout, so that
		// subclasses can add views to it.
		if (imageLayout instanceof RelativeLayout) {
			onAttachView(inflater, (RelativeLayout) imageLayout, savedInstanceState);
		}
		return imageLayout;
	}

	protected void onAttachView(LayoutInflater inflater, RelativeLayout parent, Bundle savedInstanceState) {
	}

	@Override
	public ImageView getImageView() {
		return mPhotoView;
	}

	@Override
	public ProgressBar getProgressBar() {
		return mProgressBar;
	}

	private void showPressLongDialog() {
		if (mActivity == null) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setItems(new String[]{"\u4fdd\u5b58\u56fe\u7247"}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The list has a single item, so only index 0 leads to a save.
				switch (which) {
					case 0:
						saveImg();
						break;
				}
			}
		});
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	protected void saveImg() {
		if (mActivity == null || mPhotoView == null) {
			return;
		}
		// The work runs off the UI thread, and the toast is posted back to it. Any exception goes
		// to the host's onError with code -1.
		new Thread() {
			@Override
			public void run() {
				try {
					//拷贝当前图片
					BitmapDrawable drawable = (BitmapDrawable) mPhotoView.getDrawable();
					Bitmap saveBmp = drawable.getBitmap();
					// A new bitmap of the same size and config is drawn into, so the watermark
					// lands on a copy and not on the bitmap the view shows.
					Bitmap copyBmp = Bitmap.createBitmap(saveBmp.getWidth(), saveBmp.getHeight(), saveBmp.getConfig());
					Bitmap bitmap = copy(saveBmp, copyBmp);

					WaterPhotoOptions options = GlobalImageBrowserParams.getInstance().getWaterPhotoOptions();
					if (options != null) {
						DrawWaterMarkUtils.draw(
								options.text,
								options.text_vertical_orient,
								options.textColor,
								options.text_horizontal_orient,
								options.textBackground,
								bitmap);
					}

					//保存图片
					File file = insertImg(bitmap);
					//通知相册刷新
					mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));

					// Only the copy is passed to recycle, and the displayed bitmap stays in use.
					MBitmapUtils.recycle(bitmap);

					LocalBroadcastManager.getInstance(mActivity.getApplicationContext()).sendBroadcast(new Intent(MImageBrowser.IMAGE_SAVE_ACTION));

					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(mActivity, "\u5df2\u4fdd\u5b58\u5230\u7cfb\u7edf\u76f8\u518c", Toast.LENGTH_SHORT).show();
						}
					});
				} catch (Exception e) {
					L.e(TAG, "" + e);
					if (mOnFragmentInteractionListener != null) {
						mOnFragmentInteractionListener.onError(-1,
								"save fail :" + e.getMessage());
					}
				}
			}
		}.start();
	}

	private Bitmap copy(Bitmap src, Bitmap dst) {
		//初始化画布 绘制当前画面
		Canvas canvas = new Canvas(dst);
		// An identity matrix and null paint draw src unscaled at the origin.
		canvas.drawBitmap(src, new Matrix(), null);
		return dst;
	}

	private File insertImg(Bitmap source) throws Exception {
		// Returns null when there is no bitmap or no activity.
		if (source == null || mActivity == null) {
			return null;
		}
		String app_name;
		ApplicationInfo applicationInfo = mActivity.getApplicationInfo();
		PackageManager packageManager = mActivity.getPackageManager();
		app_name = (String) packageManager.getApplicationLabel(applicationInfo);

		//获取外部储存卡
		File sdCard = Environment.getExternalStorageDirectory();
		//拼接保存目录：外部存储/mysoft/包名/应用名
		String storePath = sdCard.getAbsolutePath() + File.separator + "mysoft" +
				File.separator + mActivity.getPackageName()
				+ File.separator + app_name;
		//创建路径
		File appDir = new File(storePath);
		// If the directory cannot be created, the FileOutputStream below throws, and saveImg
		// reports that through onError.
		if (!appDir.exists()) {
			appDir.mkdirs();
		}
		//图片名
		String fileName = System.currentTimeMillis() + ".jpg";
		//在指定目录中创建文件
		File file = new File(appDir, fileName);
		// JPEG at quality 75.
		try (FileOutputStream fos = new FileOutputStream(file)) {
			source.compress(Bitmap.CompressFormat.JPEG, 75, fos);
			// The stream is flushed and then closed by try-with-resources before returning, so the
			// file is complete when the media scanner is told about it.
			fos.flush();
		}
		return file;
	}
}
