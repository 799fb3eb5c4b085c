/*
 * Drives the launched app's browser against the test server, starting from the finished start
 * page, then loading further pages or tapping lobby games. It checks the stored autologin link,
 * when the sign-up pixel is requested, when the browser shows or hides, and where the back key
 * leads.
 */
package keks.pggames.org.vulkangame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import gameserver.GameServer;

import org.junit.Test;

/** Jobs 11 to 13: autologin and its sign-up pixel, firewall pages and the back key. */
public class BrowserTest extends AppTest {

	/**
	 * Waiting for the start page first means a later waitForPage cannot be met by that first load
	 * still in flight.
	 */
	VulkanActivity launchToStartPage() throws Exception {
		VulkanActivity activity = launch();
		waitForPage(startPage());
		return activity;
	}

	@Test
	public void autologinIsStoredAndThePageAfterItFiresTheSignUpPixel() throws Exception {
		VulkanActivity activity = launchToStartPage();
		Globals.browser.loadUrl(GameServer.BASE + "/signin");
		waitForPage(GameServer.AUTOLOGIN_URL);
		assertEquals(GameServer.AUTOLOGIN_URL, Globals.user.getAutologinURL());
		// Reaching the autologin page does not request the pixel yet; it is requested only after
		// the next page, the free game, is opened.
		assertFalse(GameServer.requests.stream().anyMatch(r -> r.startsWith("/token/")));

		game(activity, 0).performClick();
		// The expected pixel path combines the ys_hash resource as signature, token tok42 and the
		// push user id as OSID.
		String pixel = "/token/fire-sign-up-pixel-by-autologin/?signature=" + activity.getString(R.string.ys_hash) + "&token=tok42&OSID=" + pushId();
		waitUntil(() -> GameServer.requests.contains(pixel));
	}

	@Test
	public void firewallPageHidesTheBrowserUntilAPageOutsideItFinishes() throws Exception {
		VulkanActivity activity = launchToStartPage();
		assertEquals(View.VISIBLE, Globals.browser.getVisibility());
		Globals.browser.loadUrl("https://games.example/");
		// This is checked right after loadUrl, before the load completes: the browser hides as
		// soon as a firewall page starts and stays hidden once it has finished.
		assertEquals(View.INVISIBLE, Globals.browser.getVisibility());
		waitForPage("https://games.example/");
		assertEquals(View.INVISIBLE, Globals.browser.getVisibility());

		playFreeGame(activity);
		// Finishing a page outside the firewall, here the free game, makes the browser visible
		// again.
		assertEquals(View.VISIBLE, Globals.browser.getVisibility());
	}

	@Test
	public void backGoesBackInTheBrowserThenToTheActivity() throws Exception {
		VulkanActivity activity = launchToStartPage();
		playFreeGame(activity);

		activity.onBackPressed();
		waitForPage(startPage());
		// The first back press moves the browser back to the start page instead of leaving the
		// activity.
		assertFalse(activity.isFinishing());

		activity.onBackPressed();
		// With no browser history left, back finishes the activity.
		assertTrue(activity.isFinishing());
	}
}
