/*
 * Loads and shows one rewarded video ad at a time through the Taku ATSDK and reports progress to
 * Godot through the ad_event and ad_diagnostic signals. requestReward validates the request,
 * initializes the SDK on first use with privacy limits, and starts a load. The loaded callback
 * calls show, and the closed and reward callbacks only set flags. The watchdog tick polls those
 * flags every 250 ms and ends the request through finish. State is touched only on the UI thread.
 * SDK callbacks are re-posted there and dropped once active no longer equals their id. finish
 * resets the state, releases the ad, calls TapTapBridge.endRewardedAd and emits the terminal
 * ad_event.
 */
package com.lordarix.taptap;

import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATSDK;
import com.anythink.core.api.AdError;
import com.anythink.network.ks.KSATCustomController;
import com.anythink.network.ks.KSATInitManager;
import com.anythink.network.toutiao.TTATInitManager;
import com.anythink.rewardvideo.api.ATRewardVideoAd;
import com.anythink.rewardvideo.api.ATRewardVideoListener;
import com.bytedance.sdk.openadsdk.TTCustomController;
import com.kwad.sdk.api.KsCustomController;
import com.qq.e.comm.managers.setting.GlobalSetting;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;

public final class TakuBridge extends GodotPlugin {
	/**
	 * Deadline for the load phase, counted from the request; tick ends the request with "timeout"
	 * if it passes.
	 */
	private static final long TIMEOUT_MS = 45_000;
	/**
	 * Replaces the load deadline once show starts, giving playback up to 300 s.
	 */
	private static final long SHOW_MS = 300_000;
	/**
	 * After a close with no reward callback yet, tick waits this long for a late onReward before
	 * finishing with reward false.
	 */
	private static final long GRACE_MS = 2_000;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable watchdog = this::tick;
	private ATRewardVideoAd ad;
	/**
	 * Id of the request in flight, or 0 when idle; ids must be positive, so 0 never collides with
	 * a real request.
	 */
	private int active;
	private long deadline;
	private long closeTime;
	private boolean initialized;
	private boolean verified;
	private boolean showing;
	private boolean closed;
	/**
	 * Starts true and is flipped by onMainPause and onMainResume.
	 */
	private boolean foreground = true;

	public TakuBridge(Godot godot) {
		super(godot);
	}

	@Override
	public String getPluginName() {
		return "TakuBridge";
	}

	@Override
	public Set<SignalInfo> getPluginSignals() {
		return new HashSet<>(Arrays.asList(
				new SignalInfo("ad_event", Integer.class, String.class, Boolean.class),
				new SignalInfo("ad_diagnostic", Integer.class, String.class, String.class)));
	}

	private void event(int id, String kind, boolean reward) {
		emitSignal("ad_event", id, kind, reward);
	}

	@UsedByGodot
	public String getAdBuildVersion() {
		try {
			PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			return info.versionName + "(" + info.versionCode + ")";
		} catch (Exception error) {
			return "unknown";
		}
	}

	private static String code(String value) {
		// Accepts an optional minus and 1 to 12 digits: "-1005" passes, while null or "40020a"
		// become "unknown".
		return value != null && value.matches("-?[0-9]{1,12}") ? value : "unknown";
	}

	private void diagnostic(int id, String kind, String detail) {
		emitSignal("ad_diagnostic", id, kind, detail + ";uptime_ms=" + SystemClock.elapsedRealtime());
	}

	@UsedByGodot
	public void requestReward(int id, String unit) {
		runOnUiThread(() -> {
			// A rejected request reports "unavailable" without touching active, so a request
			// already in flight keeps running.
			if (active != 0 || !foreground || !TapTapBridge.isGameplayAllowed() || id <= 0 || unit == null || !unit.matches("b[a-zA-Z0-9]+")) {
				diagnostic(id, "unavailable", "busy=" + (active != 0) + ";foreground=" + foreground + ";allowed=" + TapTapBridge.isGameplayAllowed());
				event(id, "unavailable", false);
				return;
			}
			active = id;
			diagnostic(id, "request", "");
			verified = false;
			closed = false;
			showing = false;
			deadline = SystemClock.elapsedRealtime() + TIMEOUT_MS;
			// Starts the polling loop; tick reposts itself every 250 ms until the request ends.
			handler.postDelayed(watchdog, 250);
			try {
				// initialized is set only after start returns, so a throw during init makes finish
				// report "init_failed" and the next request retries init.
				if (!initialized) {
					diagnostic(id, "init_start", "");
					configurePrivacy();
					ATSDK.setNetworkLogDebug(false);
					ATSDK.init(getActivity().getApplicationContext(), TakuCredentials.appId(), TakuCredentials.appKey());
					ATSDK.start();
					initialized = true;
					diagnostic(id, "init_return", "");
				}
				ad = new ATRewardVideoAd(getActivity().getApplicationContext(), unit);
				ad.setAdListener(new ATRewardVideoListener() {
					private void update(Runnable work) {
						// Drops work from a request that has already finished or been replaced,
						// because id was captured when this listener was made.
						runOnUiThread(() -> {if (active == id) work.run();});
					}
					@Override public void onRewardedVideoAdLoaded() {update(() -> {diagnostic(id, "loaded", "");show(id);});}
					@Override public void onRewardedVideoAdFailed(AdError error) {update(() -> fail("load_failed", error));}
					@Override public void onRewardedVideoAdPlayStart(ATAdInfo info) {update(() -> {if (!closed) {event(id, "showing", false);}});}
					@Override public void onRewardedVideoAdPlayEnd(ATAdInfo info) {update(() -> diagnostic(id, "video_end", ""));}
					@Override public void onRewardedVideoAdPlayFailed(AdError error, ATAdInfo info) {update(() -> fail("video_error", error));}
					// closeTime keeps the first close only, and tick measures the grace period
					// from it.
					@Override public void onRewardedVideoAdClosed(ATAdInfo info) {update(() -> {if (!closed) closeTime = SystemClock.elapsedRealtime();closed = true;diagnostic(id, "closed", "verified=" + verified);});}
					@Override public void onReward(ATAdInfo info) {
						runOnUiThread(() -> {
							diagnostic(id, "reward_callback", "active=" + (active == id));
							// A reward that arrives before show began is logged but not counted.
							if (active == id && showing) {
								verified = true;
								diagnostic(id, "reward_verified", "accepted=true");
							}
						});
					}
					@Override public void onRewardedVideoAdPlayClicked(ATAdInfo info) {}
				});
				diagnostic(id, "load_start", "");
				ad.load();
			} catch (RuntimeException | LinkageError error) {
				diagnostic(id, "exception", "type=" + error.getClass().getSimpleName());
				finish(initialized ? "sdk_error" : "init_failed", false);
			}
		});
	}

	/**
	 * Called only from requestReward, just before ATSDK.init; every custom controller callback
	 * here answers false.
	 */
	private static void configurePrivacy() {
		ATSDK.setPersonalizedAdStatus(2);
		ATSDK.deniedUploadDeviceInfo("android_id", "gaid", "mac",
				"imei", "imsi", "wifi_name");
		TTATInitManager.getInstance().setTtCustomController(new TTCustomController() {
			@Override public boolean isCanUseWifiState() {return false;}
			@Override public boolean alist() {return false;}
			@Override public boolean isCanUseWriteExternal() {return false;}
			@Override public boolean isCanUsePhoneState() {return false;}
			@Override public boolean isCanUseAndroidId() {return false;}
			@Override public boolean isCanUseLocation() {return false;}
			@Override public boolean isCanUsePermissionRecordAudio() {return false;}
		});
		GlobalSetting.setAgreeReadDeviceId(false);
		GlobalSetting.setAgreeReadAndroidId(false);
		GlobalSetting.setEnableCollectAppInstallStatus(false);
		GlobalSetting.setConvOptimizeInfo(Collections.singletonMap("hieib", false));
		KSATInitManager.getInstance().setKSATCustomController(new KSATCustomController() {
			@Override public KsCustomController getKsCustomeController() {
				return new KsCustomController() {
					@Override public boolean canReadLocation() {return false;}
					@Override public boolean canUsePhoneState() {return false;}
					@Override public boolean canUseStoragePermission() {return false;}
					@Override public boolean canReadInstalledPackages() {return false;}
					@Override public String getAndroidId() {return "";}
					@Override public boolean canUseMacAddress() {return false;}
				};
			}
			@Override public boolean getCanReadMacAddress() {return false;}
			@Override public boolean getCanReadICCID() {return false;}
			@Override public boolean getCanReadNearbyWifiList() {return false;}
		});
	}

	private void show(int id) {
		// Ignores a repeat loaded callback once showing is set, so show runs at most once per
		// request.
		if (active != id || showing) return;
		// Checked again because the app may have gone to the background, or gameplay been
		// disallowed, during the load.
		if (!foreground || !TapTapBridge.isGameplayAllowed() || ad == null || !ad.isAdReady()) {
			diagnostic(id, "unavailable", "foreground=" + foreground + ";allowed=" + TapTapBridge.isGameplayAllowed());
			finish("unavailable", false);
			return;
		}
		diagnostic(id, "show_requested", "");
		showing = true;
		deadline = SystemClock.elapsedRealtime() + SHOW_MS;
		// Paired with TapTapBridge.endRewardedAd in finish, which runs on every later exit path.
		TapTapBridge.beginRewardedAd(id);
		try {
			ad.show(getActivity());
		} catch (RuntimeException | LinkageError error) {
			diagnostic(id, "exception", "type=" + error.getClass().getSimpleName());
			finish("show_failed", false);
		}
	}

	private void fail(String diagnostic, AdError error) {
		Log.w("LordarixTaku", diagnostic + " code=" + (error == null ? "unknown" : error.getCode()));
		diagnostic(active, "error", "sdk=" + code(error == null ? null : error.getCode()) + ";platform=" + code(error == null ? null : error.getPlatformCode()));
		if (error != null) {
			String info = error.getFullErrorInfo();
			if (info != null) {
				// Pulls numeric tags out of the SDK's error text: "code:[ 40020 ]" becomes
				// "code=40020;".
				Matcher matcher = Pattern.compile("(ad_source_id|network_firm_id|platformCode|code):?\\[\\s*(-?[0-9]{1,12})\\s*\\]").matcher(info);
				StringBuilder payload = new StringBuilder();
				int count = 0;
				// Takes at most 48 matches and flushes every 6 as its own signal: 14 matches give
				// batches of 6, 6, then 2 after the loop.
				while (matcher.find() && count++ < 48) {
					payload.append(matcher.group(1)).append("=").append(matcher.group(2)).append(";");
					if (count % 6 == 0) {
						diagnostic(active, "source_error", payload.toString());
						payload.setLength(0);
					}
				}
				if (payload.length() > 0) diagnostic(active, "source_error", payload.toString());
			}
		}
		finish(diagnostic, false);
	}

	private void tick() {
		// Clears any other pending post first, so an extra post from onMainResume cannot leave two
		// loops running.
		handler.removeCallbacks(watchdog);
		if (active == 0) return;
		if (SystemClock.elapsedRealtime() >= deadline) {
			finish("timeout", false);
		} else if (closed && foreground && TapTapBridge.isGameplayAllowed()
				&& (verified || SystemClock.elapsedRealtime() - closeTime >= GRACE_MS)) {
			finish("closed", verified);
		} else {
			handler.postDelayed(watchdog, 250);
		}
	}

	private void finish(String kind, boolean reward) {
		// Safe to call when idle: with id 0 it skips the diagnostic and the event but still clears
		// the watchdog and the ad.
		int id = active;
		if (id != 0) diagnostic(id, "terminal", "kind=" + kind + ";verified=" + verified + ";reward=" + reward);
		active = 0;
		handler.removeCallbacks(watchdog);
		TapTapBridge.endRewardedAd(id);
		ATRewardVideoAd old = ad;
		ad = null;
		if (old != null) {
			try {
				old.setAdListener(null);
				old.destroyAd();
			}
			catch (RuntimeException ignored) {}
		}
		// The event is emitted last, so active is already 0 when the game receives it.
		if (id != 0) event(id, kind, reward);
	}

	@UsedByGodot
	public void cancelReward(int id) {
		runOnUiThread(() -> {
			// A stale id is ignored, so it cannot end a newer request.
			if (active == id) finish("cancelled", false);
		});
	}

	@Override
	public void onMainPause() {
		foreground = false;
		if (active != 0) diagnostic(active, "background", "");
		// Once the ad is showing, a pause does not end the request, and tick waits for the
		// foreground before finishing a close; during loading, a pause ends the request.
		if (active != 0 && !showing) finish("backgrounded", false);
	}

	@Override
	public void onMainResume() {
		foreground = true;
		if (active != 0) diagnostic(active, "foreground", "");
		// Restarts polling after a pause, and a duplicate post is collapsed by tick's
		// removeCallbacks.
		if (active != 0) handler.postDelayed(watchdog, 250);
	}

	@Override
	public void onMainDestroy() {
		// With no request active this only clears the watchdog and any ad.
		finish("destroyed", false);
	}
}
