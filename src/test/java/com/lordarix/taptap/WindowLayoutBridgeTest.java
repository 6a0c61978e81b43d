/*
 * Checks that WindowLayoutBridge sends layout_changed only when the layout differs, and that its
 * snapshot JSON matches the window and the render view.
 */
package com.lordarix.taptap;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WindowLayoutBridgeTest {
	@Test
	public void layoutIsSentOnlyWhenItChanges() throws Exception {
		Host host = new Host();
		WindowLayoutBridge window = host.window();
		View render = host.godot.getRenderView().getView();
		int[] origin = new int[2];
		// Taken before refresh, so the expected origin is the render view's position in the
		// window.
		render.getLocationInWindow(origin);
		window.refresh();
		host.idle(Duration.ofMillis(100));
		List<String> sent = host.signals("WindowLayoutBridge.layout_changed");
		assertEquals(1, sent.size());
		JSONObject layout = new JSONObject(window.getSnapshot());
		View decor = host.controller.get().getWindow().getDecorView();
		assertEquals("[" + decor.getWidth() + "," + decor.getHeight() + "]", layout.getJSONArray("window").toString());
		assertEquals("[" + origin[0] + "," + origin[1] + "," + render.getWidth() + "," + render.getHeight() + "]", layout.getJSONArray("render").toString());
		// Each edge set holds four numbers.
		for (String edges : new String[] {"bars", "cutout", "gestures", "ime"}) assertEquals(4, layout.getJSONArray(edges).length());
		// A refresh with nothing changed must not send again.
		window.refresh();
		host.idle(Duration.ofMillis(100));
		assertEquals(1, host.signals("WindowLayoutBridge.layout_changed").size());
		// New layout params make the render view 100 by 50, and a signal is expected without
		// calling refresh, with the origin unchanged.
		render.setLayoutParams(new FrameLayout.LayoutParams(100, 50));
		host.idle(Duration.ofMillis(100));
		assertEquals(2, host.signals("WindowLayoutBridge.layout_changed").size());
		assertEquals("[" + origin[0] + "," + origin[1] + ",100,50]", new JSONObject(window.getSnapshot()).getJSONArray("render").toString());
	}
}
