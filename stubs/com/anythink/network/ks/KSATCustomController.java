// Stand-in for the Taku (AnyThink) Kuaishou adapter's privacy controller.
package com.anythink.network.ks;

import com.kwad.sdk.api.KsCustomController;

public abstract class KSATCustomController {
	public abstract KsCustomController getKsCustomeController();
	public abstract boolean getCanReadMacAddress();
	public abstract boolean getCanReadICCID();
	public abstract boolean getCanReadNearbyWifiList();
}
