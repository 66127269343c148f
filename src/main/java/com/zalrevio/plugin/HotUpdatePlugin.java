/*
 * Cordova plugin that updates the current app's web pages from a zip fetched over https. OkGo
 * downloads the file into the temp dir and reports progress through the callback with code 1. On
 * success a Runner unzips it on Cordova's thread pool into getWebDir. injectMeta then adds meta
 * tags built from assets/variables.json to index.html, and the plugin reports code 2 when done.
 * The volatile isDownloading flag allows one download at a time: onExecute sets it, and it is
 * cleared on a download error or when the Runner ends.
 */
package com.zalrevio.plugin;

import android.app.Activity;
import android.text.TextUtils;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.FileCallback;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;
import com.lzy.okgo.utils.IOUtils;
import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.PrefsHelper;
import com.zalrevio.core.utils.StrUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import timber.log.Timber;

/**
 * 热更新插件
 */
public class HotUpdatePlugin extends BaseCordovaPlugin
{
	/**
	 * Volatile because the JS bridge, the OkGo callbacks and the thread-pool Runner read and write
	 * it from different threads.
	 */
	private volatile boolean isDownloading = false;

	/**
	 * Reports the three outcomes of injectMeta; onMetaFileNotFound means the assets have no
	 * variables.json.
	 */
	public interface OnInjectMetaCallback
	{
		void onSuccess ();
		
		void onError (String message);
		
		void onMetaFileNotFound ();
	}

	@Override
	protected boolean onExecute (String action, JSONArray args, CallbackWrapper callbackWrapper) throws JSONException
	{
		if ("downloadWebContent".equalsIgnoreCase(action))
		{
			String url = args.getString(0);
			// Web content is taken over https only, so that nobody on the way can swap it.
			if (!TextUtils.isEmpty(url) && url.startsWith("https://"))
			{
				// While a download runs, a second request is only logged.
				if (isDownloading)
				{
					Timber.e("当前有下载任务正在进行");
				}
				else
				{
					isDownloading = true;
					downloadWebContent(url);
				}
			}
			else
			{
				callbackWrapper.error("不合法的url地址");
			}
			return true;
		}
		return false;
	}

	private void downloadWebContent (String url)
	{
		// The request is tagged with this plugin instance, and the file is saved in the temp
		// directory.
		OkGo.<File>get(url).tag(this).execute(new FileCallback(FileManager.getTempDir(activity).getPath(), null)
		{
			@Override
			public void onStart (Request<File, ? extends Request> request)
			{
				isDownloading = true;
			}

			@Override
			public void downloadProgress (Progress progress)
			{
				// Fraction done, sent with two decimals: 512 of 2048 bytes gives "0.25".
				float scale = 1f * progress.currentSize / progress.totalSize;
				String format = String.format(Locale.getDefault(), "%.2f", scale);
				callback.keep(true).success(1, format);
			}

			@Override
			public void onSuccess (Response<File> response)
			{
				// Unzipping and rewriting HTML are moved onto Cordova's thread pool.
				cordova.getThreadPool().submit(new Runner(response.body()));
			}

			@Override
			public void onError (Response<File> response)
			{
				// Uses the HTTP message when there is one, otherwise the message of the exception.
				String message = TextUtils.isEmpty(response.message()) ? response.getException().getMessage() : response.message();
				callback.error(response.code(), message);
				isDownloading = false;
			}
		});
	}

	/**
	 * Unpacks the downloaded zip and injects metas; a missing variables.json still counts as a
	 * finished update.
	 */
	private class Runner implements Runnable
	{
		private File file;

		Runner (File file)
		{
			this.file = file;
		}

		@Override
		public void run ()
		{
			String webDir = getWebDir(activity);
			File dir = new File(webDir);
			if (FileManager.unZip(file, dir))
			{
				injectMeta(activity, new OnInjectMetaCallback()
				{
					@Override
					public void onMetaFileNotFound ()
					{
						callback.success(2, "热更新完成");
					}
					
					@Override
					public void onSuccess ()
					{
						callback.success(2, "热更新完成");
					}
					
					@Override
					public void onError (String message)
					{
						callback.error(message);
					}
				});
			}
			else
			{
				callback.error(file.getPath() + " 文件解压失败");
			}
			// Reached after both the success and the failure branch, so a new download can start.
			isDownloading = false;
		}
	}

	/**
	 * 根据当前应用返回资源存放的根目录
	 */
	public static String getWebDir (Activity activity)
	{
		// Example: identifier "demo" gives the absolute path of www/demo; an empty identifier
		// gives the www dir itself.
		String identifier = PrefsHelper.getPrefs(AppPrefs.class).getIdentifier();
		if (TextUtils.isEmpty(identifier))
		{
			return FileManager.getWwwDir(activity);
		}
		else
		{
			return new File(FileManager.getWwwDir(activity), identifier).getAbsolutePath();
		}
	}

	/**
	 * 将 variables.json 中的数据以 meta 标签注入首页
	 */
	public static void injectMeta (Activity activity, OnInjectMetaCallback callback)
	{
		InputStream inputStream = null;
		try
		{
			// Without this asset nothing is opened or written; only onMetaFileNotFound is called.
			inputStream = activity.getAssets().open("variables.json");
		}
		catch (IOException e)
		{
			if (callback != null)
			{
				callback.onMetaFileNotFound();
			}
			return;
		}
		InputStreamReader inputStreamReader = null;
		BufferedReader reader = null;
		OutputStreamWriter outputStreamWriter = null;
		BufferedWriter writer = null;
		try
		{
			inputStreamReader = new InputStreamReader(inputStream, Charset.forName("UTF-8"));
			reader = new BufferedReader(inputStreamReader);
			String line;
			StringBuilder builder = new StringBuilder();
			while ((line = reader.readLine()) != null)
			{
				// Lines are joined without separators, which JSON parsing tolerates because
				// newlines are only whitespace.
				builder.append(line);
			}
			JSONObject jsonObject = new JSONObject(builder.toString());
			Map<String, String> metas = new HashMap<>();
			Iterator<String> iterator = jsonObject.keys();
			while (iterator.hasNext())
			{
				String key = iterator.next();
				// Android's optString returns the text "null" for a JSON null, so
				// {"a":"x","b":null} keeps only a.
				String value = jsonObject.optString(key);
				if (!TextUtils.isEmpty(value) && !"null".equals(value))
				{
					metas.put(key, value);
				}
			}
			File htmlFile = new File(getWebDir(activity), "index.html");
			Document document = Jsoup.parse(htmlFile, "UTF-8");
			Element head = document.head();
			Set<Map.Entry<String, String>> entrySet = metas.entrySet();
			for (Map.Entry<String, String> entry : entrySet)
			{
				String injectKey = entry.getKey();
				String injectValue = entry.getValue();
				boolean isExist = false;
				// A meta is skipped only when both name and content already match; the same name
				// with other content gets a second tag appended.
				Elements elements = head.select("meta");
				for (Element element : elements)
				{
					String currentKey = element.attr("name");
					String currentValue = element.attr("content");
					if (injectKey.equals(currentKey) && injectValue.equals(currentValue))
					{
						isExist = true;
						break;
					}
				}
				if (!isExist)
				{
					Element meta = head.appendElement("meta");
					meta.attr("name", injectKey);
					meta.attr("content", injectValue);
				}
			}
			// index.html is overwritten in place with jsoup's serialisation of the edited
			// document.
			outputStreamWriter = new OutputStreamWriter(new FileOutputStream(htmlFile), Charset.forName("UTF-8"));
			writer = new BufferedWriter(outputStreamWriter);
			writer.write(document.toString());
			if (callback != null)
			{
				callback.onSuccess();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			if (callback != null)
			{
				callback.onError(StrUtils.transformThrowable(e));
			}
		}
		finally
		{
			// Closed outermost-first, so the buffered writer flushes into the file stream before
			// it is closed.
			IOUtils.closeQuietly(writer);
			IOUtils.closeQuietly(outputStreamWriter);
			IOUtils.closeQuietly(reader);
			IOUtils.closeQuietly(inputStreamReader);
			IOUtils.closeQuietly(inputStream);
		}
	}
}
