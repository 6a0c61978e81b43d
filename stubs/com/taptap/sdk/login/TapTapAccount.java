// Stand-in for the TapTap SDK's signed-in account.
package com.taptap.sdk.login;

public class TapTapAccount {
	private final String openId;

	TapTapAccount(String openId) {this.openId = openId;}

	public String getOpenId() {return openId;}
}
