// Stand-in for the Godot engine's render view (org.godotengine.godot.GodotRenderView): the engine
// is not rebuilt here, so the view only takes the place that the game's surface would fill.
package org.godotengine.godot;

import android.view.View;

public interface GodotRenderView {
	View getView();
}
