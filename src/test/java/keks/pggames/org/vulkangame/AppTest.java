package keks.pggames.org.vulkangame;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.onesignal.OneSignal;

import gameserver.GameServer;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import util.PaidStore;

/** Launches the app as the launcher does, against the game's server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	static {
		// The app builds the sign-up pixel's URL as https on the page's host with no port, and the
		// firewall page is https: such requests go to the game's server stand-in.
		try {
			URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
				@Override
				protected URLConnection openConnection(URL url) throws IOException {
					return new URL(GameServer.BASE + url.getFile()).openConnection();
				}
			});
		} catch (Error alreadySetByAnotherSandbox) {
		}
	}

	ActivityController<? extends Activity> controller;

	@Before
	public void startServer() throws IOException {
		GameServer.start();
	}

	@After
	public void stopServer() {
		GameServer.stop();
		PaidStore.reset();
	}

	VulkanActivity launch() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		controller = Robolectric.buildActivity(activity, intent).setup();
		return (VulkanActivity) controller.get();
	}

	static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/** The lobby's game with this index in games.xml: the games fill the table's two rows in turn. */
	static View game(VulkanActivity activity, int id) {
		TableLayout table = activity.findViewById(R.id.gameTable);
		return ((TableRow) table.getChildAt(id % 2)).getChildAt(id / 2);
	}

	static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/** Runs the main looper until done holds, as the app's background work ends. */
	static void waitUntil(BooleanSupplier done) throws InterruptedException {
		for(int i = 0; i < 1000 && !done.getAsBoolean(); ++i) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	static String pushId() {
		return OneSignal.getPermissionSubscriptionState().getSubscriptionStatus().getUserId();
	}

	/** The start page of a new user whom the default config's gate lets through. */
	static String startPage() {
		return GameServer.BASE + "/casino?lang=en&subId=" + pushId();
	}

	/** Waits until the browser has finished the page at url. */
	static void waitForPage(String url) throws InterruptedException {
		waitUntil(() -> text(Globals.browser).equals(url));
	}

	/** Taps the free game, game 0 of games.xml, and waits until its page has finished. */
	static void playFreeGame(VulkanActivity activity) throws InterruptedException {
		game(activity, 0).performClick();
		waitForPage(GameServer.BASE + "/games/sevens");
	}

	static <T extends View> T find(View root, Class<T> type) {
		if(type.isInstance(root)) {
			return type.cast(root);
		}
		if(root instanceof ViewGroup) {
			for(int i = 0; i < ((ViewGroup) root).getChildCount(); ++i) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if(found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
