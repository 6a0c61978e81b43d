// Stand-in for the TapTap SDK's login, a sign-in service that is not rebuilt here: no TapTap app or
// web page is reached. Login fails when the SDK was not set up; else it signs in one local player,
// whose open id is made once per process. It answers on the main looper.
package com.taptap.sdk.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;

import java.util.UUID;

public final class TapTapLogin {
	/** The code a login answers with when the SDK was not set up. */
	private static final int NOT_INITIALIZED = 1;
	private static final TapTapAccount PLAYER = new TapTapAccount(UUID.randomUUID().toString().replace("-", ""));

	private TapTapLogin() {}

	public static void loginWithScopes(Activity activity, String[] scopes, TapTapCallback<TapTapAccount> callback) {
		boolean ready = TapTapSdk.getOptions() != null;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (ready) callback.onSuccess(PLAYER); else callback.onFail(new TapTapException(NOT_INITIALIZED, "TapTapSdk.init was not called"));
		});
	}
}
