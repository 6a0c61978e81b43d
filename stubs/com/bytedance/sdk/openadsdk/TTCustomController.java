// Stand-in for the Pangle ad SDK's privacy controller: what the SDK may read on the device.
package com.bytedance.sdk.openadsdk;

public abstract class TTCustomController {
	public abstract boolean isCanUseWifiState();
	public abstract boolean alist();
	public abstract boolean isCanUseWriteExternal();
	public abstract boolean isCanUsePhoneState();
	public abstract boolean isCanUseAndroidId();
	public abstract boolean isCanUseLocation();
	public abstract boolean isCanUsePermissionRecordAudio();
}
