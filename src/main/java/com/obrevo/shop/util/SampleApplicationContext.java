/*
 * Holds a shared Application and Context in public static fields.
 */
package com.obrevo.shop.util;

import android.app.Application;
import android.content.Context;

public class SampleApplicationContext {

	public static Application application;
	public static Context context;

}
