package com.adwhirl.eventadapter;

import com.adwhirl.AdWhirlLayout;

/**
 * Stand-in for the ad SDK's event handler (an ad service is not rebuilt here): it receives no
 * ad events.
 */
public class GmAdWhirlEventHandler {

	public GmAdWhirlEventHandler(AdWhirlLayout layout, Object listener) {
	}
}
