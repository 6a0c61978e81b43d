// Stand-in for the Kuaishou ad SDK's privacy controller: what the SDK may read on the device.
package com.kwad.sdk.api;

public abstract class KsCustomController {
	public abstract boolean canReadLocation();
	public abstract boolean canUsePhoneState();
	public abstract boolean canUseStoragePermission();
	public abstract boolean canReadInstalledPackages();
	public abstract String getAndroidId();
	public abstract boolean canUseMacAddress();
}
