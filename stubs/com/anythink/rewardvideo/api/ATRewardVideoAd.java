// Stand-in for the Taku (AnyThink) ad SDK's rewarded video, an ad service that is not rebuilt here.
// No ad network is reached: load reports loaded on the main looper and the ad is then ready; show
// reports play start, reward, play end and close in that order. destroyAd stops further callbacks.
// Tests steer the next load or show through the public statics.
package com.anythink.rewardvideo.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.core.api.ATSDK;

public class ATRewardVideoAd {
	/** For tests: the next load fails with loadError, the next show with playError; each is used once. */
	public static AdError loadError;
	public static AdError playError;
	/** For tests: false leaves loads unanswered; false closes the shown ad without a reward. */
	public static boolean answerLoads = true;
	public static boolean rewards = true;
	/** For tests: the ad created last, to reach its listener. */
	public static ATRewardVideoAd last;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final ATAdInfo info;
	private ATRewardVideoListener listener;
	private boolean ready;

	public ATRewardVideoAd(Context context, String unit) {
		info = new ATAdInfo();
		last = this;
	}

	public void setAdListener(ATRewardVideoListener listener) {this.listener = listener;}

	public ATRewardVideoListener getAdListener() {return listener;}

	public void load() {
		if (!ATSDK.isStarted()) throw new IllegalStateException("load before ATSDK.start");
		AdError error = loadError;
		loadError = null;
		if (!answerLoads) return;
		post(() -> {
			ready = error == null;
			if (error == null) listener.onRewardedVideoAdLoaded(); else listener.onRewardedVideoAdFailed(error);
		});
	}

	public boolean isAdReady() {return ready;}

	public void show(Activity activity) {
		if (!ready) throw new IllegalStateException("show before the ad is ready");
		ready = false;
		AdError error = playError;
		playError = null;
		if (error != null) {post(() -> listener.onRewardedVideoAdPlayFailed(error, info)); return;}
		post(() -> listener.onRewardedVideoAdPlayStart(info));
		if (rewards) post(() -> listener.onReward(info));
		post(() -> listener.onRewardedVideoAdPlayEnd(info));
		post(() -> listener.onRewardedVideoAdClosed(info));
	}

	public void destroyAd() {
		listener = null;
		ready = false;
	}

	private void post(Runnable callback) {
		// A callback whose ad was destroyed, or whose listener was removed, is dropped.
		main.post(() -> {if (listener != null) callback.run();});
	}
}
