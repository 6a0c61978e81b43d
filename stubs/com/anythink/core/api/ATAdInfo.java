// Stand-in for the Taku (AnyThink) ad SDK's ATAdInfo: the ad a callback speaks of.
package com.anythink.core.api;

public class ATAdInfo {
	private final String unit;

	public ATAdInfo(String unit) {this.unit = unit;}

	public String getPlacementId() {return unit;}
}
