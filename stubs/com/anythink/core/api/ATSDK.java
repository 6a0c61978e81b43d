// Stand-in for the Taku (AnyThink) ad SDK's entry point, an ad service that is not rebuilt here.
// It keeps the personalised-ad setting and the app id as set, and counts init calls.
package com.anythink.core.api;

import android.content.Context;

public final class ATSDK {
	/** For tests: init throws this once, then clears it. */
	public static RuntimeException initError;
	private static int personalizedAdStatus;
	private static String appId;
	private static boolean started;
	private static int inits;

	private ATSDK() {}

	public static void setNetworkLogDebug(boolean debug) {}

	public static void setPersonalizedAdStatus(int status) {personalizedAdStatus = status;}

	public static int getPersonalizedAdStatus() {return personalizedAdStatus;}

	public static void deniedUploadDeviceInfo(String... keys) {}

	public static void init(Context context, String id, String key) {
		RuntimeException error = initError;
		initError = null;
		if (error != null) throw error;
		appId = id;
		inits++;
	}

	public static void start() {
		if (appId == null) throw new IllegalStateException("ATSDK.start before init");
		started = true;
	}

	public static boolean isStarted() {return started;}

	public static String getAppId() {return appId;}

	public static int getInitCount() {return inits;}
}
