// Stand-in for the Tencent GDT ad SDK's global settings. No ad network is reached here, so the
// settings have nothing to govern and are taken as given.
package com.qq.e.comm.managers.setting;

import java.util.Map;

public final class GlobalSetting {
	private GlobalSetting() {}

	public static void setAgreeReadDeviceId(boolean agree) {}

	public static void setAgreeReadAndroidId(boolean agree) {}

	public static void setEnableCollectAppInstallStatus(boolean enable) {}

	public static void setConvOptimizeInfo(Map<String, Boolean> info) {}
}
