// Stand-in for the TapTap SDK's set-up, a sign-in service that is not rebuilt here: it keeps the
// options that the login and compliance stand-ins read.
package com.taptap.sdk.core;

import android.content.Context;

public final class TapTapSdk {
	private static TapTapSdkOptions options;

	private TapTapSdk() {}

	public static void init(Context context, TapTapSdkOptions value) {options = value;}

	/** The options set up with, or null before init. */
	public static TapTapSdkOptions getOptions() {return options;}
}
