package com.lordarix.taptap.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.lordarix.taptap.TakuBridge;
import com.lordarix.taptap.TapTapBridge;
import com.lordarix.taptap.WindowLayoutBridge;

import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Does the host's part that Godot does on a device, under Robolectric: it creates the plug-ins
 * that the manifest registers, forwards pause and resume, and calls them as a game script would,
 * printing every signal and return value. Started by mvn -q -Pexample test; the tests leave it out.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
	private static void idle() {shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));}

	@Test
	public void run() throws Exception {
		ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
		Godot godot = new Godot(activity.get());
		godot.setSignalListener((plugin, signal, args) -> System.out.println("signal " + plugin + "." + signal + Arrays.toString(args)));
		Map<String, GodotPlugin> plugins = new LinkedHashMap<>();
		for (GodotPlugin plugin : godot.loadPlugins()) {
			plugins.put(plugin.getPluginName(), plugin);
			System.out.println("loaded " + plugin.getPluginName() + " (" + plugin.getClass().getName() + ")");
		}
		TapTapBridge taptap = (TapTapBridge) plugins.get("TapTapBridge");
		TakuBridge taku = (TakuBridge) plugins.get("TakuBridge");
		WindowLayoutBridge window = (WindowLayoutBridge) plugins.get("WindowLayoutBridge");
		taptap.signIn();
		idle();
		System.out.println("getAdBuildVersion() = " + taku.getAdBuildVersion());
		taku.requestReward(1, "b0example");
		idle();
		window.refresh();
		idle();
		System.out.println("getSnapshot() = " + window.getSnapshot());
		activity.pause();
		plugins.values().forEach(GodotPlugin::onMainPause);
		activity.resume();
		plugins.values().forEach(GodotPlugin::onMainResume);
		idle();
		System.out.println("getStorageReport() =\n" + taptap.getStorageReport());
	}
}
