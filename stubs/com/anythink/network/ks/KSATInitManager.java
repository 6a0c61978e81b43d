// Stand-in for the Taku (AnyThink) adapter of Kuaishou: it keeps the privacy controller set.
package com.anythink.network.ks;

public final class KSATInitManager {
	private static final KSATInitManager INSTANCE = new KSATInitManager();
	private KSATCustomController controller;

	public static KSATInitManager getInstance() {return INSTANCE;}

	public void setKSATCustomController(KSATCustomController controller) {this.controller = controller;}

	public KSATCustomController getKSATCustomController() {return controller;}
}
