/*
 * Cordova plugin that drives a guide screen through three actions. showValue reports the stored
 * guide value next to the guide_version_code string resource. updateValue stores a new int value.
 * show opens GuideActivity and keeps the JS callback open: it sends code 1 "open" at once and code
 * 2 "close" when the activity returns RESULT_OK. keepCallback carries the callback from show over
 * to onActivityResult.
 */
package com.zalrevio.plugin;

import android.app.Activity;
import android.content.Intent;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.PrefsHelper;
import com.zalrevio.core.utils.ResFinder;
import com.zalrevio.plugin.guide.GuideActivity;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description 引导页插件
 */
public class GuidePagerPlugin extends BaseCordovaPlugin
{
	private static final int OPEN_CODE = 1;
	private static final int CLOSE_CODE = 2;
	/**
	 * Callback of the last show call, answered later in onActivityResult; a newer show replaces
	 * it.
	 */
	private CallbackWrapper keepCallback;
	private AppPrefs appPrefs;

	@Override
	public void initialize (CordovaInterface cordova, CordovaWebView webView)
	{
		super.initialize(cordova, webView);
		appPrefs = PrefsHelper.getPrefs(AppPrefs.class);
	}

	private enum Action
	{
		show, updateValue, showValue
	}

	@Override
	protected boolean onExecute (String action, JSONArray args, CallbackWrapper callbackWrapper) throws JSONException
	{
		Action actionType;
		try
		{
			// Action names are matched case-sensitively; an unknown one returns false, so Cordova
			// reports an invalid action.
			actionType = Action.valueOf(action);
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
			return false;
		}

		switch (actionType)
		{
			case showValue:
				JSONObject result = new JSONObject();
				result.put("currentValue", appPrefs.getGuideValue());
				result.put("configJsonValue", ResFinder.string(cordova.getActivity(), "guide_version_code"));
				callbackWrapper.success(result);
				break;
			case show:
				keepCallback = callbackWrapper;
				// Request code 10100 must match the check in onActivityResult.
				cordova.startActivityForResult(this, new Intent(cordova.getActivity(), GuideActivity.class), 10100);
				// keep(true) leaves the JS callback open so that the later close message can still
				// reach it.
				callbackWrapper.keep(true).success(OPEN_CODE, "open");
				break;
			case updateValue:
				// getInt throws JSONException if the first argument is missing or not a number,
				// and that exception leaves onExecute.
				appPrefs.setGuideValue(args.getInt(0));
				callbackWrapper.success();
				break;
		}
		return true;
	}

	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result sends "close"; other result codes send nothing.
		if (requestCode == 10100 && resultCode == Activity.RESULT_OK)
		{
			if (keepCallback != null)
			{
				keepCallback.keep(false).success(CLOSE_CODE, "close");
			}
		}
	}
}
