/*
 * Hosts a Cordova web app chosen by an identifier passed in the launch intent. The identifier
 * names both the res/xml config read by loadConfig and the folder under the www directory that
 * holds the app's pages. On first run, or after the apk version name changes, load copies
 * identifier.zip from assets, unzips it off the main thread and only then loads index.html. The
 * identifier and args are saved in AppPrefs so that plugins can find the same web folder. Later
 * intents carrying sdk args are turned into a JSON event instead of a reload.
 */
package com.zalrevio.mysoftlib;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lzy.okgo.utils.IOUtils;
import com.zalrevio.core.base.CoreEvent;
import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.PrefsHelper;
import com.zalrevio.core.utils.ResFinder;
import com.zalrevio.core.utils.SystemHelper;
import com.zalrevio.core.utils.UIToast;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.LOG;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class MysoftActivity extends CordovaActivity
{
	/**
	 * Extra keys shared by start, onCreate and onNewIntent; the sdk args travel as a JSON string.
	 */
	private static final String EXTRA_IDENTIFIER = "identifier";
	private static final String EXTRA_SDK_ARGS = "sdk_args";
	private String identifier, sdkArgs;
	private AppPrefs appPrefs;
	/**
	 * Holds the unzip pipeline started by load, so that onDestroy can dispose it if the activity
	 * closes mid-copy.
	 */
	private CompositeDisposable disposables = new CompositeDisposable();

	/**
	 * Builds an explicit intent for this activity; identifier selects both the config xml and the
	 * web folder.
	 */
	public static void start (Context context, String identifier, String sdkArgs)
	{
		Intent intent = new Intent(context, MysoftActivity.class);
		intent.putExtra(EXTRA_IDENTIFIER, identifier);
		intent.putExtra(EXTRA_SDK_ARGS, sdkArgs);
		context.startActivity(intent);
	}

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		// Read before super.onCreate, because Cordova's onCreate calls loadConfig, which needs
		// identifier already set.
		identifier = getIntent().getStringExtra(EXTRA_IDENTIFIER);
		sdkArgs = getIntent().getStringExtra(EXTRA_SDK_ARGS);
		super.onCreate(savedInstanceState);
		// Checked after super.onCreate, so an empty identifier has already fallen back to the
		// default config before finishing.
		if (TextUtils.isEmpty(identifier))
		{
			finish();
			return;
		}
		// Stored so that plugins such as HotUpdatePlugin.getWebDir resolve the same www/identifier
		// folder.
		appPrefs = PrefsHelper.getPrefs(AppPrefs.class);
		appPrefs.setIdentifier(identifier);
		appPrefs.setSdkArgs(sdkArgs);
		// Runs after loadConfig has filled preferences and before initView builds the web view
		// from them.
		SystemHelper.autoSetWebViewEngine(preferences);
		initView();
		load();
	}

	@Override
	protected void onNewIntent (Intent intent)
	{
		super.onNewIntent(intent);
		// A non-empty sdk args extra is parsed and posted as event 110; invalid JSON is only
		// logged and an empty extra is ignored.
		if (intent != null)
		{
			String responseMessage = intent.getStringExtra(EXTRA_SDK_ARGS);
			if (!TextUtils.isEmpty(responseMessage))
			{
				try
				{
					JSONObject response = new JSONObject(responseMessage);
					CoreEvent.post(110, response);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void loadConfig ()
	{
		// Without an identifier, or an xml of its name, the app's res/xml/config.xml is read, so the
		// Cordova start still has its preferences.
		if (TextUtils.isEmpty(identifier))
		{
			super.loadConfig();
			return;
		}
		// Looks up the xml named by identifier first in this class's package, then in the app
		// package; id 0 means not found.
		int id = getResources().getIdentifier(identifier, "xml", this.getClass().getPackage().getName());
		if (id == 0)
		{
			id = getResources().getIdentifier(identifier, "xml", getPackageName());
			if (id == 0)
			{
				LOG.e(TAG, "res/xml/" + identifier + ".xml is missing!");
				super.loadConfig();
				return;
			}
		}

		ConfigXmlParser parser = new ConfigXmlParser();
		parser.parse(getResources().getXml(id));
		// Sets the same fields that Cordova's own loadConfig would set, with intent extras laid
		// over the xml preferences.
		preferences = parser.getPreferences();
		preferences.setPreferencesBundle(getIntent().getExtras());
		launchUrl = parser.getLaunchUrl();
		pluginEntries = parser.getPluginEntries();
	}

	@Override
	public void onDestroy ()
	{
		if (disposables != null)
		{
			disposables.dispose();
		}
		super.onDestroy();
	}

	/**
	 * Does Cordova's usual view setup itself, so the web view can be wrapped in an optional debug
	 * layout.
	 */
	private void initView ()
	{
		// Init webView
		appView = makeWebView();
		appView.getView().setId(ResFinder.generateViewId());
		appView.getView().setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		int webTextZoom = appPrefs.getWebTextZoom();
		// Zoom is applied only when a positive value is stored; a failure is only logged and the
		// default zoom stays.
		if (webTextZoom > 0)
		{
			try
			{
				SystemHelper.setWebTextZoom(appView.getView(), webTextZoom);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		// Layout
		int resId = ResFinder.layoutId(this, "layout_debug_tools");
		View contentView;
		// Without a layout_debug_tools resource the web view is the whole content; otherwise it
		// goes into that layout's FrameLayout named "content".
		if (resId == 0)
		{
			contentView = appView.getView();
		}
		else
		{
			contentView = LayoutInflater.from(this).inflate(resId, null);
			FrameLayout frameLayout = (FrameLayout) ResFinder.findViewById(this, contentView, "content");
			frameLayout.addView(appView.getView());
		}
		setContentView(contentView);
		// Guards against initialising the web view twice.
		if (!appView.isInitialized())
		{
			appView.init(cordovaInterface, pluginEntries, preferences);
		}
		cordovaInterface.onCordovaInit(appView.getPluginManager());
		// Matched case-insensitively, so "Media" also routes the volume keys to the music stream.
		String volumePref = preferences.getString("DefaultVolumeStream", "").toLowerCase(Locale.ENGLISH);
		if ("media".equals(volumePref))
		{
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
		}
		appView.getView().requestFocusFromTouch();
	}

	/**
	 * Example: app version "2.1" with stored web version "2.1" and index.html present loads at
	 * once; a stored "2.0" re-extracts the zip first.
	 */
	private void load ()
	{
		AppPrefs appPrefs = PrefsHelper.getPrefs(AppPrefs.class);
		final String localWebVersion = appPrefs.getLocalWebVersion();// 当前版本号
		final String appVersion = SystemHelper.getVersionName(this);// apk版本号
		Timber.d("localWebVersion:%s, appVersion:%s", localWebVersion, appVersion);
		final File webDir = new File(FileManager.getWwwDir(this), identifier);
		final File webIndex = new File(webDir, "index.html");// 本地指定应用的首页
		final String indexUrl = Uri.fromFile(webIndex).toString();
		if (appVersion.equals(localWebVersion) && webIndex.exists())
		{
			loadUrl(indexUrl);
		}
		else
		{
			disposables.add(Observable.just(identifier + ".zip").map(new Function<String, File>()
			{
				@Override
				public File apply (String assetsName) throws Exception
				{
					File zipFile = new File(FileManager.getTempDir(MysoftActivity.this), assetsName);
					try
					{
						FileManager.copyAssets(MysoftActivity.this, assetsName, zipFile);
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					return zipFile;
				}
			}).map(new Function<File, Boolean>()
			{
				@Override
				public Boolean apply (File zipFile) throws Exception
				{
					boolean unzipped = FileManager.unZip(zipFile, webDir);
					// The temp zip is deleted whether or not unzipping succeeded.
					IOUtils.delFileOrFolder(zipFile);
					return unzipped;
				}
			}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Boolean>()
			{
				@Override
				public void accept (Boolean success)
				{
					if (success)
					{
						// The version is recorded only after a successful unzip, so a failed
						// extraction is retried on the next start.
						appPrefs.setLocalWebVersion(appVersion);
						loadUrl(indexUrl);
					}
					else
					{
						// Shows a toast and closes the activity when the pages could not be
						// unpacked.
						UIToast.show("页面不存在");
						finish();
					}
				}
			}));
		}
	}
}
