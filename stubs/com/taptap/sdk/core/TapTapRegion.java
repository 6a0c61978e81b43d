// Stand-in for the TapTap SDK's region: where the game is played.
package com.taptap.sdk.core;

public enum TapTapRegion {CN}
