// Stand-in for the TapTap SDK's options: the game's client credentials and region.
package com.taptap.sdk.core;

public class TapTapSdkOptions {
	private final String clientId;
	private final String clientToken;
	private final TapTapRegion region;

	public TapTapSdkOptions(String clientId, String clientToken, TapTapRegion region) {
		this.clientId = clientId;
		this.clientToken = clientToken;
		this.region = region;
	}
}
