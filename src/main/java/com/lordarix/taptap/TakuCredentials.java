/*
 * Supplies the app id and key that TakuBridge passes to ATSDK.init.
 */
package com.lordarix.taptap;

final class TakuCredentials {
	static String appId() {return "YOUR_TAKU_APP_ID";}
	static String appKey() {return "YOUR_TAKU_APP_KEY";}
}
