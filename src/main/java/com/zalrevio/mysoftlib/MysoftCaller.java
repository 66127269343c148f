/*
 * Static entry points for a host app: they forward Application lifecycle calls to MysoftMgr and
 * open MysoftActivity.
 */
package com.zalrevio.mysoftlib;

import android.app.Activity;
import android.app.Application;
import android.support.annotation.NonNull;

import com.zalrevio.core.MysoftMgr;

import org.json.JSONObject;

public class MysoftCaller
{
	public static void attachBaseContext (@NonNull Application application)
	{
		MysoftMgr.attachBaseContext(application);
	}

	public static void onCreate (@NonNull Application application)
	{
		MysoftMgr.onCreate(application);
	}

	/**
	 * 启动活动
	 *
	 * @param context    对象
	 * @param identifier xml 对应的配置文件路径
	 * @param args       请求参数
	 */
	public static void start (@NonNull Activity context, @NonNull String identifier, @NonNull JSONObject args)
	{
		// The args object is passed as its JSON text, which the activity saves as the sdk args.
		MysoftActivity.start(context, identifier, args.toString());
	}
}
