// Stand-in for the Taku (AnyThink) ad SDK's ATAdInfo: the ad a callback speaks of. The project
// reads nothing from it.
package com.anythink.core.api;

public class ATAdInfo {}
