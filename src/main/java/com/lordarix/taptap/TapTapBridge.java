package com.lordarix.taptap;

import android.content.Context;

import com.taptap.sdk.compilance.TapTapCompliance;
import com.taptap.sdk.core.TapTapRegion;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;

/**
 * Signs the player in with TapTap and runs compliance for that player. Only the compliance result
 * that allows play opens gameplay, which TakuBridge checks before and during every rewarded ad.
 * TakuBridge also reports the ad it puts on screen, so that sign-in is not opened over it.
 */
public final class TapTapBridge extends GodotPlugin {
	/**
	 * The compliance result that allows play. Every other result, such as 1200 when no compliance
	 * service answers, blocks it.
	 */
	private static final int PLAY_ALLOWED = 500;
	/** volatile because TakuBridge reads it on other paths than the compliance callback's. */
	private static volatile boolean allowed;
	/** The id of the rewarded ad on screen, 0 when none. Written on the main thread. */
	private static int adOnScreen;
	private boolean initialized;

	public TapTapBridge(Godot godot) {
		super(godot);
	}

	@Override
	public String getPluginName() {
		return "TapTapBridge";
	}

	@Override
	public Set<SignalInfo> getPluginSignals() {
		return Collections.singleton(new SignalInfo("taptap_event", String.class, String.class));
	}

	private void event(String kind, String detail) {
		emitSignal("taptap_event", kind, detail);
	}

	static boolean isGameplayAllowed() {
		return allowed;
	}

	static void beginRewardedAd(int id) {
		adOnScreen = id;
	}

	static void endRewardedAd(int id) {
		// A stale or idle id (TakuBridge's finish sends 0 when nothing was active) leaves the ad on
		// screen recorded.
		if (id == adOnScreen) adOnScreen = 0;
	}

	@UsedByGodot
	public void signIn() {
		runOnUiThread(() -> {
			// The login page would open over the ad, so the game is told to ask again after it.
			if (adOnScreen != 0) {
				event("sign_in_refused", "ad_on_screen");
				return;
			}
			// The SDK and the compliance callback are set up once, before the first login.
			if (!initialized) {
				TapTapSdk.init(getActivity().getApplicationContext(), new TapTapSdkOptions(TapTapClientCredentials.clientId(), TapTapClientCredentials.clientToken(), TapTapRegion.CN));
				TapTapCompliance.registerComplianceCallback((code, extra) -> runOnUiThread(() -> {
					allowed = code == PLAY_ALLOWED;
					event("compliance", String.valueOf(code));
				}));
				initialized = true;
			}
			TapTapLogin.loginWithScopes(getActivity(), new String[] {"public_profile"}, new TapTapCallback<TapTapAccount>() {
				@Override public void onSuccess(TapTapAccount account) {runOnUiThread(() -> {event("signed_in", account.getOpenId());TapTapCompliance.startup(getActivity(), account.getOpenId());});}
				@Override public void onCancel() {runOnUiThread(() -> event("sign_in_cancelled", ""));}
				// Only the code is passed on, so the game never gets free SDK text.
				@Override public void onFail(TapTapException error) {runOnUiThread(() -> event("sign_in_failed", String.valueOf(error.getCode())));}
			});
		});
	}

	@UsedByGodot
	public String getStorageReport() {
		Context context = getActivity().getApplicationContext();
		Map<String, File> roots = new LinkedHashMap<>();
		roots.put("私有数据", context.getDataDir());
		roots.put("外部文件", context.getExternalFilesDir(null));
		// scan files everything under a root labelled 外部缓存 as cache.
		roots.put("外部缓存", context.getExternalCacheDir());
		return new StorageDiagnostics().scan(roots);
	}
}
