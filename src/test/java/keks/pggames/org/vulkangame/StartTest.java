/*
 * Checks a fresh install's lobby: a balance of 100, both reward timers reading Get and the four
 * game prices. After idling, it checks that the action bar is hidden and that the container's
 * system UI flags hide both the status bar and the navigation bar. Native graphics and the fixed
 * screen qualifiers make the optional PNG show real pixels at a known size.
 */
package keks.pggames.org.vulkangame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Job 1; with -Dscreenshot=FILE it also saves the settled screen to FILE (the README's start). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest extends AppTest {

	@Test
	public void launcherOpensTheLobbyFullScreen() throws Exception {
		VulkanActivity activity = launch();

		assertEquals("100", text(activity.findViewById(R.id.user_balance)));
		assertEquals("Get", text(activity.findViewById(R.id.daily_bonus).findViewById(R.id.timer)));
		assertEquals("Get", text(activity.findViewById(R.id.free_chips).findViewById(R.id.timer)));
		String[] prices = {"0", "50", "100", "250"};
		for(int id = 0; id < prices.length; ++id) {
			assertEquals(prices[id], text(game(activity, id).findViewById(R.id.price)));
		}

		View content = activity.findViewById(R.id.container);
		// Advances the main looper by 400 ms so that tasks posted with delays up to that long have
		// run before the checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100 + 300));
		assertFalse(activity.getSupportActionBar().isShowing());
		// Masking keeps only the two flags under test, and both must be set.
		assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION,
				content.getSystemUiVisibility() & (View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION));

		String screenshot = System.getProperty("screenshot");
		if(screenshot != null && !screenshot.isEmpty()) {
			// Waiting for the start page means the captured browser shows that page's address.
			waitForPage(startPage());
			View decor = activity.getWindow().getDecorView();
			// The bitmap matches the decor view's measured size; PNG is lossless, so the quality
			// value of 100 has no effect.
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			try(FileOutputStream out = new FileOutputStream(screenshot)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
	}
}
