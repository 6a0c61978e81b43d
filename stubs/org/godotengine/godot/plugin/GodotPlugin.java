// Stand-in for the Godot engine's GodotPlugin base class: it hands the plug-in its Godot, activity
// and UI thread, and passes its signals to the host, refusing any that the plug-in did not declare.
package org.godotengine.godot.plugin;

import android.app.Activity;

import java.util.Collections;
import java.util.Set;

import org.godotengine.godot.Godot;

public abstract class GodotPlugin {
	private final Godot godot;

	public GodotPlugin(Godot godot) {this.godot = godot;}

	public abstract String getPluginName();

	public Set<SignalInfo> getPluginSignals() {return Collections.emptySet();}

	protected Godot getGodot() {return godot;}

	protected Activity getActivity() {return godot.getActivity();}

	protected void runOnUiThread(Runnable action) {getActivity().runOnUiThread(action);}

	protected void emitSignal(String name, Object... args) {
		for (SignalInfo info : getPluginSignals()) {
			if (!info.getName().equals(name)) continue;
			Class<?>[] types = info.getParamTypes();
			if (types.length != args.length) throw new IllegalArgumentException(name + " takes " + types.length + " arguments");
			for (int index = 0; index < types.length; index++) if (!types[index].isInstance(args[index])) throw new IllegalArgumentException(name + " argument " + index + " is not " + types[index].getSimpleName());
			godot.emit(getPluginName(), name, args);
			return;
		}
		throw new IllegalArgumentException("undeclared signal " + name);
	}

	public void onMainPause() {}

	public void onMainResume() {}

	public void onMainDestroy() {}
}
