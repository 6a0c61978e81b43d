// Stand-in for the TapTap SDK's compliance (real-name and play-time checks), a service that is not
// rebuilt here. No compliance service can be reached, so startup answers what the SDK answers then,
// 1200, through the registered callback on the main looper. It never allows play (500) by itself.
package com.taptap.sdk.compilance;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class TapTapCompliance {
	/** For tests alone: the result that startup answers. */
	public static int answer = 1200;
	private static TapTapComplianceCallback callback;

	private TapTapCompliance() {}

	public static void registerComplianceCallback(TapTapComplianceCallback value) {callback = value;}

	public static void startup(Activity activity, String userId) {
		TapTapComplianceCallback target = callback;
		int code = answer;
		if (target != null) new Handler(Looper.getMainLooper()).post(() -> target.onComplianceResult(code, null));
	}
}
