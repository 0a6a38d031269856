package com.allavel.guideapp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs GuideActivity on Robolectric against the backend stand-in and prints what the
 * screen shows once the first page has loaded. Not one of the tests (run it by name, see README).
 */
@RunWith(RobolectricTestRunner.class)
public class GuideAppStart {

	@Test
	public void start() {
		TestSupport.backend();
		TestSupport.downloadService();
		final GuideActivity activity = Robolectric.buildActivity(GuideActivity.class).setup().get();
		TestSupport.waitFor(() -> TestSupport.screenText(activity).contains("已加载"));
		System.out.println("===== GuideActivity =====\n" + TestSupport.screenText(activity) + "=========================");
	}
}
