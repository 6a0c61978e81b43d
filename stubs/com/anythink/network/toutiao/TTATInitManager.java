// Stand-in for the Taku (AnyThink) adapter of Pangle (Toutiao): it keeps the privacy controller set.
package com.anythink.network.toutiao;

import com.bytedance.sdk.openadsdk.TTCustomController;

public final class TTATInitManager {
	private static final TTATInitManager INSTANCE = new TTATInitManager();
	private TTCustomController controller;

	public static TTATInitManager getInstance() {return INSTANCE;}

	public void setTtCustomController(TTCustomController controller) {this.controller = controller;}

	public TTCustomController getTtCustomController() {return controller;}
}
