/*
 * Publishes the window's layout to Godot as a JSON string through the layout_changed signal and
 * getSnapshot: the window size, the render view's position and size in the window, and system bar,
 * cutout, gesture and IME insets. refresh posts attach to the UI thread, which hooks a
 * global-layout and a pre-draw listener on the current decor view. Layout passes are merged by
 * schedule into one posted capture, while pre-draw captures directly. capture compares the new
 * values with the last ones it published and emits only when something changed.
 */
package com.lordarix.taptap;

import android.view.View;
import android.view.ViewTreeObserver;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.Collections;
import java.util.Set;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;
import org.json.JSONArray;
import org.json.JSONObject;

public final class WindowLayoutBridge extends GodotPlugin {
	private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = this::schedule;
	private final ViewTreeObserver.OnPreDrawListener drawListener = () -> {capture(); return true;};
	private final int[] origin = new int[2];
	/**
	 * Written on the UI thread and read by getSnapshot from the caller's thread; stays empty until
	 * the first successful capture.
	 */
	private volatile String snapshot = "";
	private View decor;
	private Insets lastBars;
	private Insets lastCutout;
	private Insets lastGestures;
	private Insets lastIme;
	private int lastWindowWidth;
	private int lastWindowHeight;
	private int lastX;
	private int lastY;
	private int lastWidth;
	private int lastHeight;
	/**
	 * True while a capture is posted, so a burst of layout passes yields one capture.
	 */
	private boolean queued;

	public WindowLayoutBridge(Godot godot) {
		super(godot);
	}

	@Override
	public String getPluginName() {
		return "WindowLayoutBridge";
	}

	@Override
	public Set<SignalInfo> getPluginSignals() {
		return Collections.singleton(new SignalInfo("layout_changed", String.class));
	}

	@UsedByGodot
	public String getSnapshot() {
		refresh();
		// Returns the value from before this call, because the refresh it starts runs later on the
		// UI thread.
		return snapshot;
	}

	@UsedByGodot
	public void refresh() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(this::attach);
		}
	}

	private void attach() {
		if (getActivity() == null) {
			return;
		}
		View current = getActivity().getWindow().getDecorView();
		// When the decor view is replaced, listeners move from the old view to the new one.
		if (decor != current) {
			detach();
			decor = current;
			decor.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
			decor.getViewTreeObserver().addOnPreDrawListener(drawListener);
		}
		schedule();
	}

	private void schedule() {
		if (decor == null || queued) {
			return;
		}
		queued = true;
		decor.post(() -> {
			queued = false;
			capture();
		});
	}

	private void capture() {
		if (decor == null || getGodot().getRenderView() == null) {
			return;
		}
		View render = getGodot().getRenderView().getView();
		WindowInsetsCompat compatInsets = ViewCompat.getRootWindowInsets(decor);
		// Skips capture until insets exist and the render view has a nonzero size.
		if (compatInsets == null || render.getWidth() <= 0 || render.getHeight() <= 0) {
			return;
		}
		Insets bars = compatInsets.getInsets(WindowInsetsCompat.Type.systemBars());
		Insets cutout = compatInsets.getInsets(WindowInsetsCompat.Type.displayCutout());
		Insets gestures = compatInsets.getInsets(WindowInsetsCompat.Type.systemGestures());
		Insets ime = compatInsets.getInsets(WindowInsetsCompat.Type.ime());
		render.getLocationInWindow(origin);
		// The last* fields start out null or zero, and Insets.equals(null) is false, so the first
		// capture always publishes.
		if (lastWindowWidth == decor.getWidth() && lastWindowHeight == decor.getHeight()
				&& lastX == origin[0] && lastY == origin[1]
				&& lastWidth == render.getWidth() && lastHeight == render.getHeight()
				&& bars.equals(lastBars) && cutout.equals(lastCutout)
				&& gestures.equals(lastGestures) && ime.equals(lastIme)) {
			return;
		}
		try {
			JSONObject value = new JSONObject();
			// The result looks like
			// {"window":[1080,2400],"render":[0,0,1080,2400],"bars":[0,96,0,48],...}, and edges
			// orders insets as left, top, right, bottom.
			value.put("window", new JSONArray(new int[] {
					decor.getWidth(),
					decor.getHeight()
			}));
			value.put("render", new JSONArray(new int[] {
					origin[0],
					origin[1],
					render.getWidth(),
					render.getHeight()
			}));
			value.put("bars", edges(bars));
			value.put("cutout", edges(cutout));
			value.put("gestures", edges(gestures));
			value.put("ime", edges(ime));
			lastWindowWidth = decor.getWidth();
			lastWindowHeight = decor.getHeight();
			lastX = origin[0];
			lastY = origin[1];
			lastWidth = render.getWidth();
			lastHeight = render.getHeight();
			lastBars = bars;
			lastCutout = cutout;
			lastGestures = gestures;
			lastIme = ime;
			snapshot = value.toString();
			emitSignal("layout_changed", snapshot);
		} catch (Exception ignored) {
			// Invalidate so the next layout pass can repair a transient failure.
			lastBars = null;
		}
	}

	private JSONArray edges(Insets value) {
		return new JSONArray()
				.put(value.left)
				.put(value.top)
				.put(value.right)
				.put(value.bottom);
	}

	private void detach() {
		// A dead observer cannot be changed, so removal is skipped, but decor is still cleared.
		if (decor != null && decor.getViewTreeObserver().isAlive()) {
			decor.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
			decor.getViewTreeObserver().removeOnPreDrawListener(drawListener);
		}
		decor = null;
	}

	@Override
	public void onMainResume() {
		// Attaches again on resume, in case the window's decor view changed while paused.
		refresh();
	}

	@Override
	public void onMainDestroy() {
		detach();
	}
}
