/*
 * Base for one page of an image pager. It reads the media object, page index and page count from
 * its arguments, builds the title bar and loads the image with Universal Image Loader into the
 * view the subclass supplies. Subclasses provide the layout, image view and progress bar through
 * the abstract methods, and onCreateMainView runs before the shared title-bar views are looked up
 * in the view it returns. While the fragment is started, a listener is registered with the host
 * activity so that page selections reach onPageSelectedImpl. Load results go out as local
 * broadcasts with IMAGE_BROWSER_ACTION.
 */
package com.zalrevio.plugin.imagebrowser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrevio.core.L;
import com.zalrevio.core.util.ResourceUtils;
import com.zalrevio.plugin.imagebrowser.MImageBrowser.MediaObj;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public abstract class BaseLoadImageFragment extends Fragment {
	/**
	 * Argument keys shared by getBundle and onAttach. Changing one side without the other loses
	 * that argument.
	 */
	public static final String PARAM_MEDIA = "MediaObj";
	public static final String PARAM_POSITION = "position";
	public static final String PARAM_TOTAL = "total";
	private static final String TAG = "BaseLoadImageFragment";

	protected int mPosition;
	protected MediaObj mMediaObj;
	protected OnFragmentInteractionListener mOnFragmentInteractionListener;
	protected Activity mActivity;
	protected View btn_back;
	protected TextView mSaveImg;
	/**
	 * One instance is kept so that the object passed to register in onStart is the same one passed
	 * to unregister in onStop.
	 */
	private final OnActivityInteractionListenerImpl mOnActivityInteractionListener = new OnActivityInteractionListenerImpl();
	protected TextView tv_title;
	protected ProgressBar mHeadLoading;
	private int mTotal;

	@NonNull
	public static Bundle getBundle(MediaObj mediaObj, int position, int total) {
		Bundle bundle = new Bundle();
		bundle.putParcelable(PARAM_MEDIA, mediaObj);
		bundle.putInt(PARAM_POSITION, position);
		bundle.putInt(PARAM_TOTAL, total);
		return bundle;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mActivity = getActivity();

		// The host activity gets register and error calls only if it implements the listener.
		// Otherwise the null checks skip those calls.
		if (mActivity instanceof OnFragmentInteractionListener) {
			this.mOnFragmentInteractionListener = (OnFragmentInteractionListener) mActivity;
		}

		// This needs arguments set before attach, as getBundle builds them.
		Bundle args = getArguments();

		mMediaObj = args.getParcelable(PARAM_MEDIA);
		mPosition = args.getInt(PARAM_POSITION);
		mTotal = args.getInt(PARAM_TOTAL);

		// Options are built here, before onCreateView uses them, because they depend on
		// mMediaObj's URL.
		setDisplayImageOptions();
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.i(TAG, "onStart: ");
		if (mOnFragmentInteractionListener != null) {
			mOnFragmentInteractionListener.register(mOnActivityInteractionListener);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.i(TAG, "onStop: ");
		if (mOnFragmentInteractionListener != null) {
			mOnFragmentInteractionListener.unregister(mOnActivityInteractionListener);
		}

	}

	@Override
	public void onDetach() {
		super.onDetach();
		if (mOnFragmentInteractionListener != null) {
			mOnFragmentInteractionListener = null;
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView: " + this);
		View v = onCreateMainView(inflater, container, savedInstanceState);
		// Each of these ids must exist in the view from onCreateMainView, because the views are
		// used directly below.
		btn_back = v.findViewById(ResourceUtils.id(mActivity, "btn_back"));
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mActivity != null) {
					mActivity.finish();
				}
			}
		});
		tv_title = v.findViewById(ResourceUtils.id(mActivity, "tv_title"));
		mSaveImg = v.findViewById(ResourceUtils.id("tv_save"));
		mHeadLoading = v.findViewById(ResourceUtils.id("head_loading"));

		// The save button is made visible only when toolbar params are set and this page is an
		// ImageFragment. Otherwise it keeps its inflated visibility.
		if (GlobalImageBrowserParams.getInstance().getToolbarParams() != null
				&& this instanceof ImageFragment) {
			mSaveImg.setVisibility(View.VISIBLE);
		}


		// The title shows a one-based counter. For example, position 2 of 5 reads "3/5".
		tv_title.setText((mPosition + 1) + "/" + mTotal);
		mSaveImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onSaveImpl(mMediaObj);
			}
		});

		// The spinner is fetched once and captured by the loading callbacks below.
		final ProgressBar spinner = getProgressBar();
		ImageLoader.getInstance().displayImage(mMediaObj.getImgUrl(), getImageView(), options,
				new SimpleImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
						spinner.setVisibility(View.VISIBLE);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						String message = null;
						switch (failReason.getType()) {
							case IO_ERROR:
								message = "Input/Output error";
								break;
							case DECODING_ERROR:
								message = "Image can't be decoded";
								break;
							case NETWORK_DENIED:
								message = "Downloads are denied";
								break;
							case OUT_OF_MEMORY:
								message = "Out Of Memory error";
								break;
							case UNKNOWN:
								message = "Unknown error";
								break;
						}
						L.w(TAG, "message:" + message);
						spinner.setVisibility(View.GONE);
						if (mActivity != null) {
							Intent intent = new Intent();
							intent.putExtra("url", "error://" + message);
							intent.setAction(MImageBrowser.IMAGE_BROWSER_ACTION);
							LocalBroadcastManager.getInstance(mActivity.getApplicationContext()).sendBroadcast(intent);
						}
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						spinner.setVisibility(View.GONE);
						if (mActivity != null) {
							Intent intent = new Intent();
							intent.putExtra("url", imageUri);
							intent.setAction(MImageBrowser.IMAGE_BROWSER_ACTION);
							LocalBroadcastManager.getInstance(mActivity.getApplicationContext()).sendBroadcast(intent);
						}
					}
				});

		return v;
	}

	protected abstract View onCreateMainView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

	public abstract ProgressBar getProgressBar();

	public abstract ImageView getImageView();

	private boolean isLocal;
	private DisplayImageOptions options;

	private void setDisplayImageOptions() {
		// Any URL starting with "http" or "ftp" counts as a network image, https included. null
		// and other schemes count as local.
		isLocal = !isNetworkImages(mMediaObj.getImgUrl());
		int resId = ResourceUtils.drawable(mActivity, "mimagebrowser_photo");

		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(resId)
				.showImageOnFail(resId)
				.resetViewBeforeLoading(true)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new FadeInBitmapDisplayer(300));

		// Disk caching ends up on only for network images, because this call overrides the earlier
		// cacheOnDisc(true).
		if (isLocal) {
			options = builder.cacheOnDisc(false).build();
		} else {
			options = builder.cacheOnDisc(true).build();
		}
	}

	private boolean isNetworkImages(String url) {
		return url != null && (url.startsWith("http") || url.startsWith("ftp"));
	}

	/**
	 * Empty hook for subclasses, called when the save button is clicked.
	 */
	protected void onSaveImpl(MediaObj mediaObj) {

	}

	/**
	 * Empty hook for subclasses, reached through the activity listener when a page is selected.
	 */
	protected void onPageSelectedImpl(int index) {

	}

	/**
	 * Errors are dropped when no host listener is attached, for example after onDetach.
	 */
	public void notifyError(int code, String extra) {
		if (mOnFragmentInteractionListener != null) {
			mOnFragmentInteractionListener.onError(code, extra);
		}
	}

	/**
	 * Toggles between two states. If back is visible, it hides back and save and shows the title.
	 * Otherwise it shows back and save and hides the title.
	 */
	protected void controllerNotStartPlayTitleBar() {
		if (btn_back.getVisibility() == View.VISIBLE) {
			btn_back.setVisibility(View.GONE);
			mSaveImg.setVisibility(View.GONE);
			tv_title.setVisibility(View.VISIBLE);
		} else {
			btn_back.setVisibility(View.VISIBLE);
			mSaveImg.setVisibility(View.VISIBLE);
			tv_title.setVisibility(View.GONE);
		}
	}

	/**
	 * Same toggle as above, but the title stays hidden in both states.
	 */
	protected void controllerPlayTitleBar() {
		if (btn_back.getVisibility() == View.VISIBLE) {
			btn_back.setVisibility(View.GONE);
			mSaveImg.setVisibility(View.GONE);
			tv_title.setVisibility(View.GONE);
		} else {
			btn_back.setVisibility(View.VISIBLE);
			mSaveImg.setVisibility(View.VISIBLE);
			tv_title.setVisibility(View.GONE);
		}
	}

	protected void hideTitle() {
		tv_title.setVisibility(View.GONE);
	}

	protected void showTitle() {
		tv_title.setVisibility(View.VISIBLE);
	}

	protected void hideAllTitleBar() {
		btn_back.setVisibility(View.GONE);
		mSaveImg.setVisibility(View.GONE);
		tv_title.setVisibility(View.GONE);
	}

	public interface OnFragmentInteractionListener {
		void register(ImagePagerActivity.OnActivityInteractionListener listener);

		void unregister(ImagePagerActivity.OnActivityInteractionListener listener);

		void onError(int code, String extra);
	}

	/**
	 * Forwards the activity's page-selection calls to onPageSelectedImpl, so subclasses need not
	 * implement the activity interface.
	 */
	private class OnActivityInteractionListenerImpl implements ImagePagerActivity.OnActivityInteractionListener {
		@Override
		public void onPageSelected(int position) {
			onPageSelectedImpl(position);
		}
	}

}
