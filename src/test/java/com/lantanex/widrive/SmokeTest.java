package com.lantanex.widrive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void starts() {
		ActivityController<TabActivity> c = Robolectric.buildActivity(TabActivity.class).setup();
		assertNotNull(c.get().findViewById(android.R.id.tabhost));
		c.pause().stop().destroy();
	}
}
