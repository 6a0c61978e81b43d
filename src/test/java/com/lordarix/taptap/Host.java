package com.lordarix.taptap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.anythink.rewardvideo.api.ATRewardVideoAd;
import com.taptap.sdk.compilance.TapTapCompliance;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays Godot's part for the tests: an activity, the Godot stand-in, the plug-ins that the manifest
 * registers, and every signal they emit as "plugin.signal[args]". The stand-ins' steering statics
 * outlive a test in Robolectric's sandbox, so each host starts them afresh.
 */
final class Host {
	final ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
	final Godot godot = new Godot(controller.get());
	final List<String> signals = new ArrayList<>();
	final Map<String, GodotPlugin> plugins = new LinkedHashMap<>();

	Host() throws Exception {
		ATRewardVideoAd.loadError = null;
		ATRewardVideoAd.playError = null;
		ATRewardVideoAd.answerLoads = true;
		ATRewardVideoAd.rewards = true;
		TapTapCompliance.answer = 1200;
		godot.setSignalListener((plugin, signal, args) -> signals.add(plugin + "." + signal + Arrays.toString(args)));
		for (GodotPlugin plugin : godot.loadPlugins()) plugins.put(plugin.getPluginName(), plugin);
		idle(Duration.ZERO);
	}

	TakuBridge taku() {return (TakuBridge) plugins.get("TakuBridge");}

	TapTapBridge taptap() {return (TapTapBridge) plugins.get("TapTapBridge");}

	WindowLayoutBridge window() {return (WindowLayoutBridge) plugins.get("WindowLayoutBridge");}

	/** Signs in with the compliance answer given and waits for it. */
	void signIn(int answer) {
		TapTapCompliance.answer = answer;
		taptap().signIn();
		idle(Duration.ZERO);
	}

	/** Runs the next task of the main looper alone, such as the ad's loaded callback. */
	void runOneTask() {shadowOf(Looper.getMainLooper()).runOneTask();}

	void idle(Duration time) {shadowOf(Looper.getMainLooper()).idleFor(time);}

	/** The signals whose text starts with prefix, such as "TakuBridge.ad_event". */
	List<String> signals(String prefix) {return signals.stream().filter(signal -> signal.startsWith(prefix)).collect(Collectors.toList());}
}
