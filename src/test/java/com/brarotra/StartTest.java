/*
 * Checks that GetDeepLinkPath keeps the launch link's path, "/level" without its query, and gives
 * "" after a launch without a link.
 */
package com.brarotra;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void deepLinkPathIsKeptForUnity() throws Exception
	{
		Unity.launch("brarotra://open/level?campaign=spring");
		assertEquals("/level", GoogleBridge.GetDeepLinkPath());
		Unity.launch(null);
		assertEquals("", GoogleBridge.GetDeepLinkPath());
	}
}
