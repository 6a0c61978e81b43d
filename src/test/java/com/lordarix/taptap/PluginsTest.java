/*
 * Checks that loading plug-ins through Host gives exactly the three bridges the manifest
 * registers, each with its own declared signal names.
 */
package com.lordarix.taptap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
	@Test
	public void manifestRegistersEachPluginWithItsSignals() throws Exception {
		Host host = new Host();
		// Both sides become TreeSets, so the check ignores the load order that Host's
		// LinkedHashMap keeps.
		assertEquals(new TreeSet<>(Set.of("TakuBridge", "WindowLayoutBridge", "TapTapBridge")), new TreeSet<>(host.plugins.keySet()));
		assertEquals(Set.of("ad_event", "ad_diagnostic"), names(host.taku()));
		assertEquals(Set.of("layout_changed"), names(host.window()));
		assertEquals(Set.of("taptap_event"), names(host.taptap()));
	}

	/**
	 * Collects a plug-in's declared signal names as a set, so order and duplicates don't matter.
	 */
	private static Set<String> names(GodotPlugin plugin) {
		return plugin.getPluginSignals().stream().map(SignalInfo::getName).collect(Collectors.toSet());
	}
}
