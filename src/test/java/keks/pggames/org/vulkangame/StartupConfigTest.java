/*
 * Covers how the start-up config fetched from the test server decides the browser's first page and
 * what happens to the loading dialog. authorize plants the earlier login state in the "user" and
 * "login" preferences before launch. Tests replace GameServer.config or stop the server, then wait
 * on the requests the server recorded, the browser's finished address, or the latest dialog found
 * through ShadowDialog and AppTest.find.
 */
package keks.pggames.org.vulkangame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import keks.pggames.org.vulkangame.dialogs.LoadingDialog;

import gameserver.GameServer;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 9, 10 and 15: the start-up config, the loading dialog and the offline cases. */
public class StartupConfigTest extends AppTest {

	/**
	 * Each test appends vp or vr to the trailing p=, which picks the branch whose login host the
	 * config supplies.
	 */
	static final String OLD_AUTOLOGIN = "http://old.example/lobby?autologin=1&token=t7&p=";

	static View dialogContent() {
		// Returns the content view of the most recently created dialog, whether or not it is still
		// showing.
		return ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
	}

	static void authorize(String autologinURL, String configVer) {
		// A stored autologin link makes the user count as authorized, and cfg_ver is compared
		// against the served config's version.
		prefs("user").edit().putString("autologin", autologinURL).commit();
		prefs("login").edit().putString("cfg_ver", configVer).commit();
	}

	@Test
	public void passingGateLoadsMainUrlWithPushIdAndDismissesTheDialog() throws Exception {
		// this config's Base64 text has the URL_SAFE flag's bit in its length and holds a '/'
		String encoded = Base64.getEncoder().encodeToString(GameServer.config.getBytes(StandardCharsets.UTF_8));
		// Fails early if the served config no longer meets this premise.
		assertTrue((encoded.length() & android.util.Base64.URL_SAFE) != 0 && encoded.contains("/"));
		launch();
		assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog);

		waitForPage(startPage());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The bar reached 100 before the dialog was dismissed.
		assertEquals(100, find(dialogContent(), ProgressBar.class).getProgress());
		assertEquals(View.VISIBLE, Globals.browser.getVisibility());
	}

	@Test
	public void newConfigVersionClearsTheStoredLogin() throws Exception {
		// The stored version 0 differs from the served version 1, which triggers the reset.
		authorize(OLD_AUTOLOGIN + "vp", "0");
		prefs("login").edit().putString("url", GameServer.BASE + "/old").commit();
		launch();
		// Once the /gate request is seen, the stored url is gone, the version is updated to 1 and
		// the autologin is cleared.
		waitUntil(() -> GameServer.requests.contains("/gate"));
		assertFalse(prefs("login").contains("url"));
		assertEquals("1", prefs("login").getString("cfg_ver", ""));
		assertFalse(Globals.user.isAuthorizedUser());
	}

	@Test
	public void authorizedUserStartsAtAutologinWithTheHostOfItsBranch() throws Exception {
		String extra = ",\"loginHostVP\":\"//localhost:8080/\",\"loginHostVR\":\"//localhost:8080/vr/\"";
		GameServer.config = GameServer.config("1", GameServer.BASE + "/casino", false, extra);
		authorize(OLD_AUTOLOGIN + "vp", "1");
		launch();
		waitForPage(GameServer.BASE + "/lobby?autologin=1&token=t7&p=vp");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		authorize(OLD_AUTOLOGIN + "vr", "1");
		launch();
		waitForPage(GameServer.BASE + "/vr/lobby?autologin=1&token=t7&p=vr");

		// a config with no host for this branch leaves the stored link as it is
		GameServer.config = GameServer.config("1", GameServer.BASE + "/casino", false, ",\"loginHostVP\":\"//localhost:8080/\"");
		launch();
		// The link rewritten on the previous launch was stored, so it loads unchanged even though
		// this config has no vr host.
		waitForPage(GameServer.BASE + "/vr/lobby?autologin=1&token=t7&p=vr");
	}

	@Test
	public void demoModeStartsAtTheStoredPageOnly() throws Exception {
		// The third argument turns on demo mode.
		GameServer.config = GameServer.config("1", GameServer.BASE + "/casino", true, "");
		launch();
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.INVISIBLE, Globals.browser.getVisibility());
		// The config fetch is the only request made, and no page loads, so the browser stays
		// hidden.
		assertEquals(1, GameServer.requests.size());

		prefs("login").edit().putString("url", GameServer.BASE + "/saved").commit();
		launch();
		// A stored login url is the one page demo mode opens.
		waitForPage(GameServer.BASE + "/saved");
	}

	@Test
	public void unreachableServerDismissesTheDialogForNewUsersAndShowsErrorToAuthorized() throws Exception {
		GameServer.stop();
		launch();
		// A new user just has the dialog dismissed when the server cannot be reached.
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());

		authorize(GameServer.AUTOLOGIN_URL, "1");
		launch();
		// An authorized user gets the server error message, and the dialog stays up.
		waitUntil(() -> text(find(dialogContent(), TextView.class)).startsWith("Server error"));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void offlineShowsNoConnectionToAuthorizedUsersAndFailedPagesToast() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means the device counts as offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		VulkanActivity activity = launch();
		// New users never see the no-connection layer.
		assertEquals(View.GONE, activity.findViewById(R.id.no_connection_layer).getVisibility());

		authorize(GameServer.AUTOLOGIN_URL, "1");
		activity = launch();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.no_connection_layer).getVisibility());
		// An offline authorized launch makes no request at all, not even for the config.
		assertTrue(GameServer.requests.isEmpty());

		playFreeGame(activity);
		assertEquals(View.VISIBLE, Globals.browser.getVisibility());
		// With the server gone, the next game load fails, which shows the "No connection" toast
		// and hides the browser.
		GameServer.stop();
		game(activity, 0).performClick();
		waitUntil(() -> "No connection".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.INVISIBLE, Globals.browser.getVisibility());
	}

	@Test
	public void rotationReachesTheShowingLoadingDialog() throws Exception {
		GameServer.stop();  // the dialog stays up, with the server error, for an authorized user
		authorize(GameServer.AUTOLOGIN_URL, "1");
		launch();
		LinearLayout layout = find(dialogContent(), LinearLayout.class);
		assertEquals(LinearLayout.VERTICAL, layout.getOrientation());
		// The layout found before rotation turns into a row, so the configuration change reaches
		// the dialog already showing rather than a new one.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		assertEquals(LinearLayout.HORIZONTAL, layout.getOrientation());
	}
}
