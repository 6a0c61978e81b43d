// Stand-in for the TapTap SDK's compliance callback: each compliance result, by its code.
package com.taptap.sdk.compilance;

import java.util.Map;

public interface TapTapComplianceCallback {
	void onComplianceResult(int code, Map<String, Object> extra);
}
