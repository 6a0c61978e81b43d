// Stand-in for the Taku (AnyThink) ad SDK's AdError: an error's codes and its full text.
package com.anythink.core.api;

public class AdError {
	private final String code;
	private final String platformCode;
	private final String fullErrorInfo;

	public AdError(String code, String platformCode, String fullErrorInfo) {
		this.code = code;
		this.platformCode = platformCode;
		this.fullErrorInfo = fullErrorInfo;
	}

	public String getCode() {return code;}

	public String getPlatformCode() {return platformCode;}

	public String getFullErrorInfo() {return fullErrorInfo;}
}
