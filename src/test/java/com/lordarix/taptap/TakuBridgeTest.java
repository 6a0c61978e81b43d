package com.lordarix.taptap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.anythink.core.api.ATSDK;
import com.anythink.core.api.AdError;
import com.anythink.network.ks.KSATInitManager;
import com.anythink.network.toutiao.TTATInitManager;
import com.anythink.rewardvideo.api.ATRewardVideoAd;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TakuBridgeTest {
	private Host host;
	private TakuBridge taku;

	/**
	 * The 500 answer allows gameplay; refusedRequestsEndUnavailable shows that a 1200 answer
	 * leaves allowed=false.
	 */
	@Before
	public void signInWithPlayAllowed() throws Exception {
		host = new Host();
		taku = host.taku();
		host.signIn(500);
	}

	private List<String> events() {
		return host.signals("TakuBridge.ad_event");
	}

	private static String event(int id, String kind, boolean reward) {
		return "TakuBridge.ad_event[" + id + ", " + kind + ", " + reward + "]";
	}

	/** The details of request id's diagnostics of one kind, without the uptime stamp. */
	private List<String> diagnostics(int id, String kind) {
		return host.signals("TakuBridge.ad_diagnostic[" + id + ", " + kind + ", ").stream()
				.map(signal -> signal.substring(signal.indexOf(kind + ", ") + kind.length() + 2, signal.indexOf(";uptime_ms=")))
				.collect(Collectors.toList());
	}

	/**
	 * Splitting on ", " puts the diagnostic kind at index 1, giving the ordered steps of a
	 * request.
	 */
	private List<String> trail(int id) {
		return host.signals("TakuBridge.ad_diagnostic[" + id + ", ").stream().map(signal -> signal.split(", ")[1]).collect(Collectors.toList());
	}

	@Test
	public void rewardedVideoShowsThenClosesWithReward() {
		int inits = ATSDK.getInitCount();
		taku.requestReward(1, "b5f1a");
		host.idle(Duration.ofSeconds(1));
		assertEquals(List.of(event(1, "showing", false), event(1, "closed", true)), events());
		assertEquals(List.of("request", "init_start", "init_return", "load_start", "loaded", "show_requested", "reward_callback",
				"reward_verified", "video_end", "closed", "terminal"), trail(1));
		// The SDK starts once, with the app's credentials and every privacy hook denying.
		assertEquals(inits + 1, ATSDK.getInitCount());
		assertEquals(TakuCredentials.appId(), ATSDK.getAppId());
		assertEquals(2, ATSDK.getPersonalizedAdStatus());
		assertFalse(TTATInitManager.getInstance().getTtCustomController().isCanUseAndroidId());
		assertFalse(KSATInitManager.getInstance().getKSATCustomController().getKsCustomeController().canReadLocation());
		taku.requestReward(2, "b5f1a");
		host.idle(Duration.ofSeconds(1));
		// Index 3, since the first request's two events and the second's showing come first; the
		// unchanged init count shows the SDK is not set up again.
		assertEquals(event(2, "closed", true), events().get(3));
		assertEquals(inits + 1, ATSDK.getInitCount());
	}

	@Test
	public void refusedRequestsEndUnavailable() {
		// Id 0 and the units x1, null, b and b-1 end unavailable while b1 is accepted later, and
		// so does a request made between pause and resume.
		taku.requestReward(0, "b1");
		taku.requestReward(1, "x1");
		taku.requestReward(2, null);
		taku.requestReward(3, "b");
		taku.requestReward(4, "b-1");
		taku.onMainPause();
		taku.requestReward(5, "b1");
		taku.onMainResume();
		// With loads unanswered request 6 stays active, so 7 is refused and its event comes before
		// 6's cancel.
		ATRewardVideoAd.answerLoads = false;
		taku.requestReward(6, "b1");
		taku.requestReward(7, "b1");
		// Cancelling before the 1200 sign-in leaves nothing active, so request 8's diagnostic
		// shows busy=false and only allowed=false.
		taku.cancelReward(6);
		host.signIn(1200);
		taku.requestReward(8, "b1");
		assertEquals(List.of(event(0, "unavailable", false), event(1, "unavailable", false), event(2, "unavailable", false),
				event(3, "unavailable", false), event(4, "unavailable", false), event(5, "unavailable", false),
				event(7, "unavailable", false), event(6, "cancelled", false), event(8, "unavailable", false)), events());
		assertEquals(List.of("busy=false;foreground=true;allowed=false"), diagnostics(8, "unavailable"));
	}

	@Test
	public void cancelEndsOnlyTheActiveRequest() {
		ATRewardVideoAd.answerLoads = false;
		taku.requestReward(3, "b1");
		// Cancelling id 2 matches nothing and the second cancel of 3 adds no event; a minute
		// passes the 45 s load deadline with no timeout, so cancel clears it too.
		taku.cancelReward(2);
		taku.cancelReward(3);
		taku.cancelReward(3);
		host.idle(Duration.ofMinutes(1));
		assertEquals(List.of(event(3, "cancelled", false)), events());
	}

	@Test
	public void loadFailureReportsNumericSourceErrorsInSixes() {
		StringBuilder text = new StringBuilder("code:[none] ");
		// Seven source pairs give 14 numeric values, sent six per signal as 6, 6 and 2, so three
		// source_error signals; code:[none] is not numeric and adds nothing.
		for (int index = 0; index < 7; index++) text.append("ad_source_id:[").append(index).append("] network_firm_id[ -").append(index).append(" ] ");
		ATRewardVideoAd.loadError = new AdError("4001", "timeout", text.toString());
		taku.requestReward(1, "b1");
		host.idle(Duration.ofSeconds(1));
		// The non-numeric platform code timeout is reported as unknown.
		assertEquals(List.of("sdk=4001;platform=unknown"), diagnostics(1, "error"));
		List<String> sources = diagnostics(1, "source_error");
		assertEquals(3, sources.size());
		assertEquals("ad_source_id=0;network_firm_id=-0;ad_source_id=1;network_firm_id=-1;ad_source_id=2;network_firm_id=-2;", sources.get(0));
		assertEquals("ad_source_id=6;network_firm_id=-6;", sources.get(2));
		// At most 48 pairs are sent.
		ATRewardVideoAd.loadError = new AdError(null, "-7", "platformCode:[5] ".repeat(50));
		taku.requestReward(2, "b1");
		host.idle(Duration.ofSeconds(1));
		// A null code prints as unknown while the numeric platform code -7 is kept; 48 values at
		// six per signal give the 8 signals.
		assertEquals(List.of("sdk=unknown;platform=-7"), diagnostics(2, "error"));
		assertEquals(8, diagnostics(2, "source_error").size());
		assertEquals(List.of(event(1, "load_failed", false), event(2, "load_failed", false)), events());
	}

	@Test
	public void initFailureIsRetriedAndPlayErrorsEndTheRequest() {
		// A fresh bridge has not set up the SDK yet.
		TakuBridge fresh = new TakuBridge(host.godot);
		// initError makes only the next init throw, so request 1 ends init_failed and request 2
		// retries init, which then counts once; playError fails that request's show.
		ATSDK.initError = new IllegalStateException("no network");
		fresh.requestReward(1, "b1");
		int inits = ATSDK.getInitCount();
		ATRewardVideoAd.playError = new AdError("5001", "0", "");
		fresh.requestReward(2, "b1");
		host.idle(Duration.ofSeconds(1));
		assertEquals(inits + 1, ATSDK.getInitCount());
		assertEquals(List.of(event(1, "init_failed", false), event(2, "video_error", false)), events());
	}

	@Test
	public void loadTimesOutAfter45SecondsAndShowAfter5Minutes() {
		ATRewardVideoAd.answerLoads = false;
		taku.requestReward(1, "b1");
		// No event after 44.5 s and a timeout by 45.5 s bracket the 45 s load deadline.
		host.idle(Duration.ofMillis(44_500));
		assertEquals(List.of(), events());
		host.idle(Duration.ofSeconds(1));
		assertEquals(List.of(event(1, "timeout", false)), events());
		ATRewardVideoAd.answerLoads = true;
		taku.requestReward(2, "b1");
		// Runs only the loaded callback, leaving the show's posted callbacks for the idles that
		// follow.
		host.runOneTask();
		// In background the closed ad can't finish, so only the show deadline ends it.
		taku.onMainPause();
		// No timeout 299 s after the pause and one by 301 s bracket the 5-minute show deadline.
		host.idle(Duration.ofSeconds(299));
		assertEquals(List.of(event(1, "timeout", false), event(2, "showing", false)), events());
		host.idle(Duration.ofSeconds(2));
		assertEquals(event(2, "timeout", false), events().get(2));
	}

	@Test
	public void rewardCountsOnlyAfterShowAndUnrewardedCloseWaitsTheGrace() {
		ATRewardVideoAd.rewards = false;
		taku.requestReward(1, "b1");
		// The reward arrives from the listener before any show, and the close still reports false.
		ATRewardVideoAd.last.getAdListener().onReward(null);
		host.idle(Duration.ZERO);
		// The request is still open after 1.75 s and closed by 2.25 s, so the grace lies between
		// them.
		host.idle(Duration.ofMillis(1_750));
		assertEquals(List.of(event(1, "showing", false)), events());
		host.idle(Duration.ofMillis(500));
		assertEquals(List.of(event(1, "showing", false), event(1, "closed", false)), events());
	}

	@Test
	public void pauseEndsALoadButNotAShow() {
		// Pause, resume and destroy with no request active emit nothing and don't block later
		// requests.
		taku.onMainPause();
		taku.onMainResume();
		taku.onMainDestroy();
		ATRewardVideoAd.answerLoads = false;
		taku.requestReward(1, "b1");
		taku.onMainPause();
		taku.onMainResume();
		ATRewardVideoAd.answerLoads = true;
		taku.requestReward(2, "b1");
		host.runOneTask();
		// A shown ad survives ten seconds in background and closes with its reward after resume.
		taku.onMainPause();
		host.idle(Duration.ofSeconds(10));
		taku.onMainResume();
		host.idle(Duration.ofSeconds(1));
		ATRewardVideoAd.answerLoads = false;
		taku.requestReward(3, "b1");
		taku.onMainDestroy();
		assertEquals(List.of(event(1, "backgrounded", false), event(2, "showing", false), event(2, "closed", true),
				event(3, "destroyed", false)), events());
	}

	@Test
	public void buildVersionComesFromThePackage() {
		assertEquals("1.0.0(1)", taku.getAdBuildVersion());
	}
}
