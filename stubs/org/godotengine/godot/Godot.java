// Stand-in for the Godot engine (org.godotengine.godot.Godot), which can't run here: its library
// calls into native code. It holds the host's activity and a plain render view that fills the
// activity's content, creates the plug-ins that the manifest registers as Godot does, and hands
// every signal that they emit to the listener the host set.
package org.godotengine.godot;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.godotengine.godot.plugin.GodotPlugin;

public class Godot {
	/** Receives each signal a plug-in emits, with its plug-in's name. */
	public interface SignalListener {
		void onSignal(String plugin, String signal, Object[] args);
	}

	private static final String PLUGIN_PREFIX = "org.godotengine.plugin.v2.";
	private final Activity activity;
	private final View view;
	private SignalListener listener;

	public Godot(Activity activity) {
		this.activity = activity;
		view = new View(activity);
		activity.setContentView(view);
	}

	public Activity getActivity() {return activity;}

	public GodotRenderView getRenderView() {return () -> view;}

	public void setSignalListener(SignalListener listener) {this.listener = listener;}

	/** Creates each plug-in that a v2 meta-data entry of the manifest names. */
	public List<GodotPlugin> loadPlugins() throws ReflectiveOperationException, PackageManager.NameNotFoundException {
		Bundle meta = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
		List<GodotPlugin> plugins = new ArrayList<>();
		if (meta == null) return plugins;
		for (String key : meta.keySet()) {
			if (!key.startsWith(PLUGIN_PREFIX)) continue;
			GodotPlugin plugin = (GodotPlugin) Class.forName(meta.getString(key)).getConstructor(Godot.class).newInstance(this);
			// Godot refuses a plug-in whose name differs from the one it was registered under.
			if (!plugin.getPluginName().equals(key.substring(PLUGIN_PREFIX.length()))) throw new IllegalStateException("plug-in name " + plugin.getPluginName() + " for " + key);
			plugins.add(plugin);
		}
		return plugins;
	}

	public void emit(String plugin, String signal, Object[] args) {
		if (listener != null) listener.onSignal(plugin, signal, args);
	}
}
